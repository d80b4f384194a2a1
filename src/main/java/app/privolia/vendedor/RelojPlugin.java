package app.privolia.vendedor;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lecturas del reloj del teléfono: el reloj interno desde el arranque
 * (elapsedRealtime), la hora del sistema y el número de encendidos.
 */
@CapacitorPlugin(name = "Reloj")
public class RelojPlugin extends Plugin {

    /**
     * Static so every NFC tap carries the same fields as ahora.
     */
    static JSObject leer(Context contexto, JSObject destino) {
        destino.put("reloj_interno", SystemClock.elapsedRealtime());
        destino.put("hora_telefono", System.currentTimeMillis());
        // elapsedRealtime restarts at each boot. The boot count, defaulting to 0, tells those
        // readings apart.
        destino.put("num_encendido", Settings.Global.getInt(contexto.getContentResolver(),
                Settings.Global.BOOT_COUNT, 0));
        return destino;
    }

    @PluginMethod
    public void ahora(PluginCall call) {
        call.resolve(leer(getContext(), new JSObject()));
    }
}
