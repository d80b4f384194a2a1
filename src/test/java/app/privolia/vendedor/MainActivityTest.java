/*
 * Starts MainActivity under Robolectric and checks that its Capacitor bridge loaded its own local
 * URL into the WebView and registered both the LectorNfc and Reloj plugins.
 */
package app.privolia.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaElPuenteConLosDosPlugins() {
        Bridge puente = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertEquals(puente.getLocalUrl(), shadowOf(puente.getWebView()).getLastLoadedUrl());
        assertNotNull(puente.getPlugin("LectorNfc"));
        assertNotNull(puente.getPlugin("Reloj"));
    }
}
