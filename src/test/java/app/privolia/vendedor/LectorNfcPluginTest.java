package app.privolia.vendedor;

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
import android.nfc.tech.NfcA;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class LectorNfcPluginTest {

    /** Prepara el lector NFC del teléfono antes de abrir la app, como lo encuentra load(). */
    private static ShadowNfcAdapter lector(boolean encendido) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter lector = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        lector.setEnabled(encendido);
        return lector;
    }

    private static Tag tarjeta(byte[] uid, NdefMessage mensaje) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, mensaje);
        return Tag.createMockTag(uid, new int[]{1, 6}, new Bundle[]{nfcA, ndef}, 0);
    }

    @Test
    public void estadoSinLectorNfc() throws Exception {
        JSONObject sin = new Pagina().llamar("LectorNfc", "estado", "{}").getJSONObject("data");
        assertFalse(sin.getBoolean("disponible"));
        assertFalse(sin.getBoolean("activado"));
    }

    @Test
    public void estadoDiceSiElLectorEstaEncendido() throws Exception {
        ShadowNfcAdapter lector = lector(false);
        Pagina pagina = new Pagina();
        JSONObject apagado = pagina.llamar("LectorNfc", "estado", "{}").getJSONObject("data");
        assertTrue(apagado.getBoolean("disponible"));
        assertFalse(apagado.getBoolean("activado"));

        lector.setEnabled(true);
        JSONObject encendido = pagina.llamar("LectorNfc", "estado", "{}").getJSONObject("data");
        assertTrue(encendido.getBoolean("disponible"));
        assertTrue(encendido.getBoolean("activado"));
    }

    @Test
    public void modoLectorSigueALaAppYAlEncendido() throws Exception {
        ShadowNfcAdapter lector = lector(true);
        Pagina pagina = new Pagina();
        assertTrue(lector.isInReaderMode());
        pagina.app.pause();
        assertFalse(lector.isInReaderMode());
        pagina.app.resume();
        assertTrue(lector.isInReaderMode());
    }

    @Test
    public void activarEnciendeElModoLectorCuandoSeEnciendeElNfc() throws Exception {
        ShadowNfcAdapter lector = lector(false);
        Pagina pagina = new Pagina();
        assertFalse(lector.isInReaderMode());
        lector.setEnabled(true);
        assertTrue(pagina.llamar("LectorNfc", "activar", "{}").getBoolean("success"));
        assertTrue(lector.isInReaderMode());
    }

    @Test
    public void cadaTarjetaLeidaEsUnEventoTap() throws Exception {
        ShadowNfcAdapter lector = lector(true);
        Pagina pagina = new Pagina();
        String oyente = pagina.enviar("LectorNfc", "addListener", "{\"eventName\":\"tap\"}");

        lector.dispatchTagDiscovered(tarjeta(new byte[]{0x04, (byte) 0x8A, (byte) 0xFF, 0x01},
                new NdefMessage(NdefRecord.createUri("https://privolia.app/c?uid=1"))));
        JSONObject tap = pagina.respuesta(oyente).getJSONObject("data");
        assertEquals("048AFF01", tap.getString("uid"));
        assertEquals("https://privolia.app/c?uid=1", tap.getString("url"));
        assertTrue(tap.has("reloj_interno") && tap.has("hora_telefono") && tap.has("num_encendido"));

        lector.dispatchTagDiscovered(tarjeta(new byte[]{0x05}, null));
        tap = pagina.respuesta(oyente).getJSONObject("data");
        assertEquals("05", tap.getString("uid"));
        assertFalse(tap.has("url"));
    }
}
