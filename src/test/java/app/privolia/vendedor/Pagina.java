package app.privolia.vendedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Hace de la página web: arranca la app y habla con los plugins por el puente de Capacitor. */
final class Pagina {
    final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final Bridge puente = app.get().getBridge();
    private final ShadowWebView web = shadowOf(puente.getWebView());
    private int llamadas;

    /** Manda la llamada al puente y vuelve cuando el plugin la ha atendido; devuelve su callbackId. */
    String enviar(String plugin, String metodo, String opciones) throws Exception {
        String id = "llamada" + ++llamadas;
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
                + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        CountDownLatch atendida = new CountDownLatch(1);
        puente.execute(atendida::countDown);
        assertTrue(atendida.await(5, TimeUnit.SECONDS));
        return id;
    }

    /** La última respuesta que el puente mandó a la página, que debe ser para la llamada id. */
    JSONObject respuesta(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js != null && js.contains("\"callbackId\":\"" + id + "\""));
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        return respuesta(enviar(plugin, metodo, opciones));
    }
}
