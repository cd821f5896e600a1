/*
 * Tests the CuentaGoogle plugin's "autorizar" call through the Web bridge helper. Interactive mode
 * goes through an IntentSender consent screen, and the test answers it by hand. Silent mode
 * ({"interactivo":false}) either returns a token after an earlier grant or fails with
 * requiere_login. The grant state is static on AuthorizationClient, so it is reset before each
 * test.
 */
package app.soldalio.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CuentaGoogleTest {
    private Web web;

    @Before
    public void arrancar() {
        AuthorizationClient.olvidar();
        web = new Web();
    }

    /** Pide autorizar con pantalla y responde la pantalla de consentimiento con ese resultado. */
    private JSONObject autorizarRespondiendo(int resultado) throws Exception {
        // llamar only returns the callback id. The reply is collected later with respuesta, after
        // the consent screen has been answered.
        String id = web.llamar("CuentaGoogle", "autorizar", "{}");
        ShadowActivity.IntentSenderRequest pantalla = Web.esperar(() -> shadowOf(web.actividad).getLastIntentSenderRequest());
        pantalla.send();
        // send starts the consent activity. Its action must be CONSENTIMIENTO for the flow to be
        // the expected one.
        assertEquals(AuthorizationClient.CONSENTIMIENTO, shadowOf(web.actividad).getNextStartedActivity().getAction());
        // The result goes through the activity result registry under the launch's requestCode, so
        // it reaches the launcher that the plugin registered.
        web.actividad.getActivityResultRegistry().dispatchResult(pantalla.requestCode, resultado, new Intent());
        JSONObject r = web.respuesta(id, 5000);
        // Success and failure replies have different shapes, so the method returns data or the
        // error object and callers read token or message from either.
        return r.getBoolean("success") ? r.getJSONObject("data") : r.getJSONObject("error");
    }

    @Test
    public void conPantallaDaElTokenYDespuesSinPantalla() throws Exception {
        String token = autorizarRespondiendo(Activity.RESULT_OK).getString("token");
        assertTrue(AuthorizationClient.permisosDe(token).contains(Revisor.LEER_GMAIL));

        // After the interactive grant, silent mode gets a token without a screen.
        String otro = web.pedir("CuentaGoogle", "autorizar", "{\"interactivo\":false}").getString("token");
        assertTrue(AuthorizationClient.permisosDe(otro) != null);
    }

    @Test
    public void sinPermisoSilenciosoPideLoginYAlVolverAtrasCancela() throws Exception {
        // Before any grant, silent mode fails with requiere_login in the error string. A cancelled
        // screen gives the message "cancelado" instead.
        assertEquals("requiere_login", web.pedir("CuentaGoogle", "autorizar", "{\"interactivo\":false}").getString("error"));
        assertEquals("cancelado", autorizarRespondiendo(Activity.RESULT_CANCELED).getString("message"));
    }

    @Test
    public void appSinRegistrarDaElCodigo10() throws Exception {
        // The test expects the error text to contain "código 10" when registrada is false.
        AuthorizationClient.registrada = false;
        assertTrue(web.pedir("CuentaGoogle", "autorizar", "{}").getString("error").contains("código 10"));
    }
}
