/*
 * Calls the Reloj plugin's ahora through Pagina and checks each of the three clocks it returns
 * against a value the test sets or can read itself.
 */
package app.privolia.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelojPluginTest {

    @Test
    public void ahoraDaLosTresRelojes() throws Exception {
        // A boot count of 7 gives num_encendido a known value.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        JSONObject datos = new Pagina().llamar("Reloj", "ahora", "{}").getJSONObject("data");
        assertEquals(SystemClock.elapsedRealtime(), datos.getLong("reloj_interno"));
        // For the phone's wall time only a positive value is checked.
        assertTrue(datos.getLong("hora_telefono") > 0);
        assertEquals(7, datos.getInt("num_encendido"));
    }
}
