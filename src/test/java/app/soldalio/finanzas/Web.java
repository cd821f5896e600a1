/*
 * Plays the web page of the app. It starts MainActivity after the androidx.startup provider and
 * posts JSON messages to the androidBridge interface as the page would. It reads answers from the
 * scripts recorded in VistaWeb.guiones, which arrive as window.Capacitor.fromNative(...) calls.
 * llamar sends, respuesta polls and pedir does both. Every wait idles the main Looper, since
 * Robolectric runs posted main-thread work only when asked.
 */
package app.soldalio.finanzas;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.VistaWeb;

/** La app como la ve su capa web: MainActivity arrancada, llamadas al androidBridge y sus respuestas. */
final class Web {
    final ActivityController<MainActivity> control;
    final MainActivity actividad;
    private final MessageHandler puente;
    /**
     * Last callbackId used, kept per instance: the first call gets "1", so ids repeat across
     * instances, and only the clearing of guiones in the constructor keeps old answers from
     * matching.
     */
    private int ultimo;

    Web() {
        VistaWeb.guiones.clear();
        // Lo que Android hace al arrancar la app: el proveedor de androidx.startup da el WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "app.soldalio.finanzas.androidx-startup");
        // setup() takes the activity through create, start and resume.
        control = Robolectric.buildActivity(MainActivity.class).setup();
        actividad = control.get();
        // The handler the page posts to; enviar hands messages straight to it.
        puente = (MessageHandler) shadowOf(actividad.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Manda la llamada como la web la pone en el bridge; devuelve su callbackId. */
    String llamar(String plugin, String metodo, String opciones) throws Exception {
        String id = String.valueOf(++ultimo);
        enviar(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", metodo).put("options", new JSONObject(opciones)).toString());
        return id;
    }

    void enviar(String mensaje) {
        puente.postMessage(mensaje);
    }

    /** La próxima respuesta del bridge a esa llamada, o null si no llega en el plazo. */
    JSONObject respuesta(String id, long plazoMs) throws Exception {
        long fin = System.currentTimeMillis() + plazoMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (String guion : VistaWeb.guiones) {
                if (!guion.startsWith("window.Capacitor.fromNative(")) continue;
                // The answer JSON is the text between the first '(' and the last ')', so
                // window.Capacitor.fromNative({...}) yields {...}.
                JSONObject r = new JSONObject(guion.substring(guion.indexOf('(') + 1, guion.lastIndexOf(')')));
                // Removing the script means a later wait for the same id won't see this answer
                // again.
                if (id.equals(r.optString("callbackId")) && VistaWeb.guiones.remove(guion)) return r;
            }
            // The short pause lets background threads post their answers before the next idle.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < fin);
        return null;
    }

    /** Deja correr la app hasta que {@code algo} dé un valor (10 s a lo más). */
    static <T> T esperar(Supplier<T> algo) throws InterruptedException {
        for (long fin = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fin; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T valor = algo.get();
            if (valor != null) return valor;
        }
        throw new AssertionError("La app no llegó a ese punto.");
    }

    /** El usuario responde en el diálogo de Android el pedido de permiso de la app. */
    void responderPermiso(boolean concedido) throws InterruptedException {
        // Waits until the activity has asked for a permission.
        ShadowActivity.PermissionsRequest pedido = esperar(() -> shadowOf(actividad).getLastRequestedPermission());
        // Granted before the result callback so that the app's permission check already sees it.
        if (concedido) shadowOf(actividad.getApplication()).grantPermissions(pedido.requestedPermissions);
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            new int[] {concedido ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Llama y espera la respuesta: sus datos, o el texto del rechazo como {"error": ...}. */
    JSONObject pedir(String plugin, String metodo, String opciones) throws Exception {
        // If no answer arrives within 30 s, r is null and the line below throws.
        JSONObject r = respuesta(llamar(plugin, metodo, opciones), 30000);
        // optString turns an object data field into its JSON text, which is parsed again here; no
        // data gives an empty object.
        return r.getBoolean("success") ? new JSONObject(r.optString("data", "{}")) : new JSONObject().put("error", r.getJSONObject("error").getString("message"));
    }
}
