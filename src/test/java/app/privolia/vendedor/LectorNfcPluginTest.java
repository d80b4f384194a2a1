/*
 * Drives the LectorNfc plugin as the web page would, with Robolectric's adapter shadow as the
 * reader and ChipNtag as the card. Tests call abrir, or build a Pagina directly for a phone
 * without NFC, then send calls with enviar and read replies with respuesta. A dispatched tag goes
 * to a pending programar call if there is one, and otherwise becomes a tap event. Programming
 * writes into ChipNtag.memoria, which the tests check byte by byte.
 */
package app.privolia.vendedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Registering ChipNtag.Sombra sends connect, close and transceive of a tag's NfcA to the ChipNtag
 * mapped to that tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChipNtag.Sombra.class)
public class LectorNfcPluginTest {

    private ShadowNfcAdapter lector;
    private Pagina pagina;

    /** Abre la app con el lector NFC encendido o apagado. */
    private void abrir(boolean encendido) {
        // The hardware flag and the NFC feature must both be set before getDefaultAdapter so an
        // adapter exists; the Pagina is built last so the app starts against it.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        lector = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        lector.setEnabled(encendido);
        pagina = new Pagina();
    }

    /**
     * Offers technology ids 1 and 6 (NfcA and Ndef in Android's TagTechnology numbering); only the
     * Ndef extras hold the message, and null gives a tag with no URL.
     */
    private static Tag tarjeta(byte[] uid, NdefMessage mensaje) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, mensaje);
        return Tag.createMockTag(uid, new int[]{1, 6}, new Bundle[]{new Bundle(), ndef}, 0);
    }

    private String estado() throws Exception {
        return pagina.llamar("LectorNfc", "estado", "{}").getJSONObject("data").toString();
    }

    @Test
    public void estadoSinLectorNfc() throws Exception {
        // Without abrir neither hardware nor feature is declared, so both flags must be false.
        pagina = new Pagina();
        assertEquals("{\"disponible\":false,\"activado\":false}", estado());
    }

    @Test
    public void estadoDiceSiElLectorEstaEncendido() throws Exception {
        abrir(false);
        assertEquals("{\"disponible\":true,\"activado\":false}", estado());
        lector.setEnabled(true);
        assertEquals("{\"disponible\":true,\"activado\":true}", estado());
    }

    @Test
    public void modoLectorConActivarYConLaApp() throws Exception {
        abrir(false);
        assertFalse(lector.isInReaderMode());
        lector.setEnabled(true);
        // After activar, reader mode follows the app's lifecycle: pause turns it off and resume
        // turns it back on.
        assertTrue(pagina.llamar("LectorNfc", "activar", "{}").getBoolean("success"));
        assertTrue(lector.isInReaderMode());
        pagina.app.pause();
        assertFalse(lector.isInReaderMode());
        pagina.app.resume();
        assertTrue(lector.isInReaderMode());
    }

    @Test
    public void cadaTarjetaLeidaEsUnEventoTap() throws Exception {
        abrir(true);
        String oyente = pagina.enviar("LectorNfc", "addListener", "{\"eventName\":\"tap\"}");

        // The UID is returned as uppercase hex with two digits per byte, so 04 8A FF 01 gives
        // 048AFF01.
        lector.dispatchTagDiscovered(tarjeta(new byte[]{0x04, (byte) 0x8A, (byte) 0xFF, 0x01},
                new NdefMessage(NdefRecord.createUri("https://privolia.app/c?uid=1"))));
        JSONObject tap = pagina.respuesta(oyente).getJSONObject("data");
        assertEquals("048AFF01", tap.getString("uid"));
        assertEquals("https://privolia.app/c?uid=1", tap.getString("url"));
        assertTrue(tap.has("reloj_interno") && tap.has("hora_telefono") && tap.has("num_encendido"));

        // Without an NDEF message the event keeps the UID but has no url key.
        lector.dispatchTagDiscovered(tarjeta(new byte[]{0x05}, null));
        tap = pagina.respuesta(oyente).getJSONObject("data");
        assertEquals("05", tap.getString("uid"));
        assertFalse(tap.has("url"));
    }

    /** Programa base en la tarjeta tag y devuelve la respuesta. */
    private JSONObject programar(String base, Tag tag) throws Exception {
        // The call has to be pending before the tag arrives, otherwise the tag is only a tap.
        String id = pagina.enviar("LectorNfc", "programar", "{\"base\":\"" + base + "\"}");
        lector.dispatchTagDiscovered(tag);
        return pagina.respuesta(id);
    }

    private static String error(JSONObject respuesta) throws Exception {
        return respuesta.getJSONObject("error").getString("message");
    }

    @Test
    public void programarGrabaLaUrlYElEspejoEnCadaModelo() throws Exception {
        abrir(true);
        // The second number is the CFG0 page of that chip, which ChipNtag puts 16 bytes before the
        // end: 180 − 16 = 164 = 4 × 0x29. It doubles as the UID's second byte.
        for (int[] modelo : new int[][]{{0x0F, 0x29}, {0x11, 0x83}, {0x13, 0xE3}}) {
            String esquema = modelo[0] == 0x13 ? "http" : "https";
            Tag tag = tarjeta(new byte[]{0x04, (byte) modelo[1]}, null);
            ChipNtag chip = new ChipNtag(tag, 0x04, modelo[0]);
            JSONObject res = programar(esquema + "://privolia.app/v//", tag);
            assertEquals(String.format("04%02X", modelo[1]), res.getJSONObject("data").getString("uid"));

            // The base loses its extra slash and gets c?uid= plus a fixed placeholder. It must sit
            // at byte 16 as tag 0x03, one length byte, the message, then 0xFE.
            byte[] ndef = new NdefMessage(NdefRecord.createUri(esquema + "://privolia.app/v/c?uid=00000000000000x000000")).toByteArray();
            assertArrayEquals(new byte[]{0x03, (byte) ndef.length}, Arrays.copyOfRange(chip.memoria, 16, 18));
            assertArrayEquals(ndef, Arrays.copyOfRange(chip.memoria, 18, 18 + ndef.length));
            assertEquals((byte) 0xFE, chip.memoria[18 + ndef.length]);

            int hueco = new String(chip.memoria, StandardCharsets.US_ASCII).indexOf("00000000000000x");
            int cfg = 4 * modelo[1];
            // The factory 0x04 and 0xFF stay. The first byte adds 0xC0 and the placeholder's
            // offset within its page in bits 4–5, the third byte holds its page, and CFG1's first
            // byte becomes 0x10. For offset 45: 45 % 4 = 1 gives 0xD4, and 45 / 4 = 11.
            assertArrayEquals(new byte[]{(byte) (0xC4 | hueco % 4 << 4), 0, (byte) (hueco / 4), (byte) 0xFF, 0x10, 0x05, 0, 0},
                    Arrays.copyOfRange(chip.memoria, cfg, cfg + 8));
        }
    }

    @Test
    public void cancelarProgramacionDejaLaTarjetaComoUnTap() throws Exception {
        abrir(true);
        String oyente = pagina.enviar("LectorNfc", "addListener", "{\"eventName\":\"tap\"}");
        String programar = pagina.enviar("LectorNfc", "programar", "{\"base\":\"https://privolia.app\"}");
        String cancelar = pagina.enviar("LectorNfc", "cancelarProgramacion", "{}");
        // Cancelling rejects the pending programar call with the message cancelado.
        assertEquals("cancelado", error(pagina.respuesta(programar)));
        assertTrue(pagina.respuesta(cancelar).getBoolean("success"));

        Tag tag = tarjeta(new byte[]{0x07}, null);
        ChipNtag chip = new ChipNtag(tag, 0x04, 0x0F);
        lector.dispatchTagDiscovered(tag);
        assertEquals("07", pagina.respuesta(oyente).getJSONObject("data").getString("uid"));
        // A zero at byte 16 means no NDEF TLV was written.
        assertEquals(0, chip.memoria[16]);
    }

    @Test
    public void programarRechazaCadaFalloConSuMensaje() throws Exception {
        abrir(true);
        assertEquals("La dirección del servidor debe empezar con http:// o https://",
                error(pagina.llamar("LectorNfc", "programar", "{\"base\":\"privolia.app\"}")));

        // Only technology 6 is offered, so there is no NfcA.
        Tag sinNfcA = Tag.createMockTag(new byte[]{1}, new int[]{6}, new Bundle[]{new Bundle()}, 0);
        assertEquals("Esta tarjeta no es NTAG.", error(programar("https://privolia.app", sinNfcA)));

        Tag otra = tarjeta(new byte[]{2}, null);
        // A version type of 0x03 instead of 0x04 marks a chip that is not NTAG.
        new ChipNtag(otra, 0x03, 0x0F);
        assertEquals("Esta tarjeta no es NTAG213, 215 ni 216.", error(programar("https://privolia.app", otra)));

        // 141 bytes de URI no caben en las 36 páginas de datos de una NTAG213.
        Tag pequena = tarjeta(new byte[]{3}, null);
        new ChipNtag(pequena, 0x04, 0x0F);
        assertEquals("La dirección del servidor es demasiado larga.",
                error(programar("https://privolia.app/" + "v".repeat(100), pequena)));

        // A longer base on the same NTAG213 gets the same message.
        assertEquals("La dirección del servidor es demasiado larga.",
                error(programar("https://privolia.app/" + "v".repeat(170), pequena)));
    }
}
