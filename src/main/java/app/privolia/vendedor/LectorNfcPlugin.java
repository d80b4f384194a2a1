/*
 * Keeps the activity's NFC adapter in reader mode for NFC-A tags while the app is in the
 * foreground. Each tag is either read and reported as a "tap" event, or written with a URL if a
 * programming call is waiting. programar stores one kept-alive call, and onTagDiscovered takes and
 * clears it under the same lock, so only the next tag is written. grabar builds an NDEF TLV in
 * memory, checks the chip with raw NfcA commands, writes the data pages, then patches two
 * configuration pages that point at the placeholder ending the URL.
 */
package app.privolia.vendedor;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Lee tarjetas NFC en modo lector mientras la app está en primer plano y
 * avisa de cada lectura con el evento "tap".
 *
 * También graba tarjetas NTAG213/215/216 cuando hay una programación pendiente.
 */
@CapacitorPlugin(name = "LectorNfc")
public class LectorNfcPlugin extends Plugin implements NfcAdapter.ReaderCallback {

    /**
     * Placeholder appended to the URL; grabar points the configuration page at its first byte.
     */
    private static final String ESPEJO = "00000000000000x000000";

    private NfcAdapter adaptador;
    /**
     * The one pending programming call, guarded by this; it ends when a tag is written, programar
     * replaces it or cancelarProgramacion rejects it.
     */
    private PluginCall programacion;

    @Override
    public void load() {
        // Null on devices without NFC, which is why every use checks it.
        adaptador = NfcAdapter.getDefaultAdapter(getContext());
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject res = new JSObject();
        res.put("disponible", adaptador != null);
        res.put("activado", adaptador != null && adaptador.isEnabled());
        call.resolve(res);
    }

    @PluginMethod
    public void activar(PluginCall call) {
        // encender runs on the UI thread, and the call resolves even when the adapter is off and
        // nothing was enabled.
        getActivity().runOnUiThread(() -> {
            encender();
            call.resolve();
        });
    }

    @PluginMethod
    public synchronized void programar(PluginCall call) {
        String base = call.getString("base", "");
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            call.reject("La dirección del servidor debe empezar con http:// o https://");
            return;
        }
        // Keeping the call alive lets onTagDiscovered resolve it later; an older waiting call is
        // rejected with "cancelado" so only the newest waits.
        call.setKeepAlive(true);
        if (programacion != null) programacion.reject("cancelado");
        this.programacion = call;
    }

    @PluginMethod
    public synchronized void cancelarProgramacion(PluginCall call) {
        if (programacion != null) programacion.reject("cancelado");
        programacion = null;
        call.resolve();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        encender();
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Reader mode is held only while the activity is resumed; handleOnResume turns it back on.
        if (adaptador != null) adaptador.disableReaderMode(getActivity());
    }

    /** Activa el modo lector para tarjetas NFC-A, si el adaptador está encendido. */
    private void encender() {
        if (adaptador == null || !adaptador.isEnabled()) return;
        adaptador.enableReaderMode(
                getActivity(),
                this,
                NfcAdapter.FLAG_READER_NFC_A,
                null
        );
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        PluginCall pendiente;
        // The callback may run on another thread than the plugin methods, so the call is taken and
        // cleared atomically; a tag arriving afterwards finds null and is only read.
        synchronized (this) {
            pendiente = programacion;
            programacion = null;
        }

        if (pendiente != null) {
            try {
                grabar(tag, pendiente.getString("base", ""));
                JSObject res = new JSObject();
                res.put("uid", hex(tag.getId()));
                pendiente.resolve(res);
            } catch (Exception e) {
                // Falls back to a generic retry message when the exception carries none.
                pendiente.reject(e.getMessage() == null
                        ? "No se pudo grabar. Mantén la tarjeta quieta e inténtalo de nuevo."
                        : e.getMessage());
            }
            return;
        }

        // The event holds the RelojPlugin clock readings plus uid in hex and url, which is null
        // when no URI record is found.
        JSObject tap = RelojPlugin.leer(getContext(), new JSObject());
        tap.put("uid", hex(tag.getId()));
        tap.put("url", leerUrl(tag));
        notifyListeners("tap", tap);
    }

    // ───────────── Programar ─────────────

    /**
     * Graba en una tarjeta NTAG una URL que termina en un hueco para el espejo
     * del UID y el contador.
     *
     *   1. el NDEF va entero a partir de la página 4
     *   2. se lee la página de configuración del modelo (0x29/0x83/0xE3) y se
     *      escribe la posición del hueco en ella
     *   3. en la página siguiente se activa el bit 0x10 del primer byte
     */
    private static void grabar(Tag tag, String base) throws IOException {
        NfcA nfc = NfcA.get(tag);
        if (nfc == null) throw new IOException("Esta tarjeta no es NTAG.");

        boolean https = base.startsWith("https://");
        // The scheme is dropped because the NDEF prefix code stores it, and trailing slashes are
        // removed so "/c?uid=" appears once; an 11-character host gives an 18-character resto.
        String resto = (https ? base.substring("https://".length()) : base.substring("http://".length()))
                .replaceAll("/+$", "") + "/c?uid=";

        String url = resto + ESPEJO;
        byte[] uri = url.getBytes(StandardCharsets.US_ASCII);
        // Caps the payload at 201 bytes so the one-byte lengths at buffer[1] and buffer[4] cannot
        // overflow.
        if (uri.length > 200) {
            throw new IOException("La dirección del servidor es demasiado larga.");
        }

        byte[] ndef = new byte[1 + uri.length];
        ndef[0] = https ? (byte) 4 : (byte) 3;
        System.arraycopy(uri, 0, ndef, 1, uri.length);

        // Cabecera de 7 bytes, la URI sin prefijo y el byte de fin.
        int largo = 7 + (ndef.length - 1) + 1;
        // Continuing the example, 39 URL bytes give an ndef length of 40 and largo 47, rounded to
        // 48 bytes, which fills pages 4 to 15; spare bytes stay zero.
        byte[] buffer = new byte[redondear(largo, 4)];
        // TLV type 0x03, whose length counts the 4 record-header bytes plus the payload; 0xFE
        // closes it at index 6 + ndef.length, which is 46 in the example.
        buffer[0] = 0x03;
        buffer[1] = (byte) (ndef.length + 4);
        buffer[2] = (byte) 0xD1;
        buffer[3] = 0x01;
        buffer[4] = (byte) ndef.length;
        buffer[5] = 0x55;
        buffer[6] = https ? (byte) 4 : (byte) 3;
        System.arraycopy(ndef, 1, buffer, 7, ndef.length - 1);
        buffer[6 + ndef.length] = (byte) 0xFE;

        // Posición del hueco, en bytes contados desde la página 4.
        int hueco = 7 + resto.length();

        // In the example hueco is 7 + 18 = 25, which is page 4 + 25/4 = 10, byte 25 % 4 = 1.
        nfc.connect();
        try {
            byte[] version = nfc.transceive(new byte[]{0x60});
            // version[6] selects the configuration page, and any other value aborts before
            // anything is written.
            if (version.length < 7 || version[2] != 0x04) {
                throw new IOException("Esta tarjeta no es NTAG213, 215 ni 216.");
            }
            int config;
            if (version[6] == 0x0F)      { config = 0x29; }
            else if (version[6] == 0x11) { config = 0x83; }
            else if (version[6] == 0x13) { config = 0xE3; }
            else throw new IOException("Esta tarjeta no es NTAG213, 215 ni 216.");
            // Los datos acaban en la página config - 2.
            if (4 + buffer.length / 4 > config - 1) throw new IOException("La dirección del servidor es demasiado larga.");

            // Each write sends one 4-byte page; redondear makes the length a multiple of 4, so
            // buffer[i + 3] stays in range.
            for (int i = 0; i < buffer.length; i += 4) {
                escribir(nfc, 4 + i / 4,
                        buffer[i], buffer[i + 1], buffer[i + 2], buffer[i + 3]);
            }

            // Leemos las dos páginas de configuración para conservar lo que ya tenían.
            byte[] cfg = nfc.transceive(new byte[]{0x30, (byte) config});
            // Bytes 0-3 belong to the configuration page and 4-7 to the next one; only the bits
            // set below change.
            if (cfg.length < 8) throw new IOException("No se pudo leer la configuración de la tarjeta.");

            // Keeps the low nibble, sets 0xC0 and puts hueco % 4 in bits 4-5, and the third byte
            // names the placeholder's page; hueco 25 gives 0xD0 and page 10.
            escribir(nfc, config,
                    (byte) (0xC0 | (hueco % 4) << 4 | (cfg[0] & 0x0F)),
                    cfg[1],
                    (byte) (4 + hueco / 4),
                    cfg[3]);

            escribir(nfc, config + 1,
                    (byte) (cfg[4] | 0x10),
                    cfg[5],
                    cfg[6],
                    cfg[7]);
        } finally {
            // Runs even when a write fails; that IOException then reaches the reject in
            // onTagDiscovered.
            nfc.close();
        }
    }

    private static void escribir(NfcA nfc, int pagina, byte b0, byte b1, byte b2, byte b3) throws IOException {
        byte[] resp = nfc.transceive(new byte[]{
                (byte) 0xA2, (byte) pagina, b0, b1, b2, b3
        });
        // Only a one-byte reply with low nibble 0x0A counts as accepted; anything else stops
        // grabar partway.
        if (resp.length != 1 || (resp[0] & 0x0F) != 0x0A) {
            throw new IOException("La tarjeta rechazó la escritura. ¿Tiene contraseña o está bloqueada?");
        }
    }

    private static int redondear(int largo, int tam) {
        // Rounds up to a multiple of tam, so 47 with 4 gives 48 and 48 stays 48.
        return ((largo + tam - 1) / tam) * tam;
    }

    private static String leerUrl(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        // Uses the message cached at discovery, so there is no tag I/O; the first record that
        // converts to a URI wins.
        NdefMessage mensaje = ndef == null ? null : ndef.getCachedNdefMessage();
        if (mensaje == null) return null;
        for (NdefRecord r : mensaje.getRecords()) {
            Uri uri = r.toUri();
            if (uri != null) return uri.toString();
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        // Two uppercase digits per byte, so {0x04, 0xA1} gives "04A1".
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }
}
