/*
 * A runnable harness around the app under Robolectric. main passes the mailbox folder through a
 * system property, runs correr with JUnitCore, prints failure traces and exits with 0 or 1. correr
 * reads one bridge call as JSON per stdin line and sends it. It then polls every 20 ms, for up to
 * 60 s, until a script carrying that call's callbackId appears. Meanwhile it prints every script
 * and every started activity, and answers each new consent request with RESULT_OK.
 */
package app.soldalio.finanzas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Gmail;
import stubs.Servidor;
import stubs.VistaWeb;

/**
 * El inicio: la app bajo Robolectric, con los stand-ins de stubs/ y el buzón de Gmail de la carpeta
 * que se le da. Cada línea de la entrada es una llamada de la capa web al androidBridge; imprime cada
 * respuesta del bridge y cada actividad que la app arranca.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    public static void main(String[] args) {
        // An empty string is used when no folder is given. correr runs through JUnitCore, so the
        // property is how it receives the folder.
        System.setProperty("correos", args.length > 0 ? args[0] : "");
        Result r = new JUnitCore().run(Inicio.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void correr() throws Exception {
        Servidor.arrancar();
        Gmail.leer(new File(System.getProperty("correos", "")));
        Web web = new Web();
        ShadowActivity.IntentSenderRequest pantalla = null;
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = entrada.readLine()) != null;) {
            if (linea.isBlank()) continue;
            // optString gives "" when the line has no callbackId. Such a call then only stops on a
            // script with an empty callbackId, or after the full 60 s.
            String id = new JSONObject(linea).optString("callbackId");
            web.enviar(linea);
            boolean respondida = false;
            for (long fin = System.currentTimeMillis() + 60000; !respondida && System.currentTimeMillis() < fin;) {
                Thread.sleep(20);
                // Runs the tasks posted to the main looper, so the bridge's replies and scripts
                // are produced.
                shadowOf(Looper.getMainLooper()).idle();
                for (String guion : VistaWeb.guiones) {
                    // Each script is removed as it is printed, so it appears only once.
                    VistaWeb.guiones.remove(guion);
                    System.out.println(guion);
                    // |= keeps respondida true once matched. The loop ends after the rest of this
                    // pass has printed.
                    respondida |= guion.contains("\"callbackId\":\"" + id + "\"");
                }
                // Drains every started activity, not just one per pass.
                for (Intent i; (i = shadowOf(web.actividad).getNextStartedActivity()) != null;) {
                    System.out.println("actividad: " + i.toUri(0));
                }
                // The check compares against the last request answered, by reference, so each
                // consent request is answered exactly once.
                if (shadowOf(web.actividad).getLastIntentSenderRequest() != pantalla) {
                    // La pantalla de consentimiento del stand-in de Google: la cuenta acepta.
                    pantalla = shadowOf(web.actividad).getLastIntentSenderRequest();
                    System.out.println("pantalla de consentimiento de Google: la cuenta acepta");
                    web.actividad.getActivityResultRegistry().dispatchResult(pantalla.requestCode, Activity.RESULT_OK, new Intent());
                }
            }
        }
    }
}
