package app.privolia.vendedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Hace de la página web: arranca la app y habla con los plugins por el puente de Capacitor. */
final class Pagina {
    final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final Bridge puente = app.get().getBridge();
    private final ShadowWebView web = shadowOf(puente.getWebView());
    private int llamadas;
    private String leida;

    /** Manda la llamada y espera a que el plugin la atienda; devuelve su callbackId. */
    String enviar(String plugin, String metodo, String opciones) throws Exception {
        String id = "llamada" + ++llamadas;
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
                + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        CountDownLatch atendida = new CountDownLatch(1);
        puente.execute(atendida::countDown);
        assertTrue(atendida.await(5, TimeUnit.SECONDS));
        return id;
    }

    /** La siguiente respuesta que el puente manda a la página para la llamada id. */
    JSONObject respuesta(String id) throws Exception {
        ShadowLooper hilo = shadowOf(Looper.getMainLooper());
        while (!hilo.isIdle()) {
            hilo.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js != leida && js.contains("\"callbackId\":\"" + id + "\"")) {
                leida = js;
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError("Sin respuesta para " + id);
    }

    JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        return respuesta(enviar(plugin, metodo, opciones));
    }
}
