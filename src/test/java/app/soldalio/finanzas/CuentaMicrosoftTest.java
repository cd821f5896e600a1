/*
 * Tests CuentaMicrosoft: connecting through the browser with PKCE and a state check, renewing the
 * token, keeping state in the "onedrive" preferences, and uploading and downloading files. The
 * test stands in for the browser. It reads the ACTION_VIEW intent the app started, requests that
 * URL without following redirects, and hands the Location back to the activity as a new intent.
 * Servidor is started before each test so those requests are answered.
 */
package app.soldalio.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Servidor;

@RunWith(RobolectricTestRunner.class)
public class CuentaMicrosoftTest {
    private Web web;

    @Before
    public void arrancar() throws Exception {
        Servidor.arrancar();
        web = new Web();
    }

    /** Espera la dirección que la app abrió en el navegador. */
    private Uri abrirNavegador() throws Exception {
        // Each connect attempt must open exactly one VIEW intent. abrirNavegador consumes it, so
        // the next call sees the next attempt.
        Intent navegador = Web.esperar(() -> shadowOf(web.actividad).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        return navegador.getData();
    }

    /** El navegador: sigue la dirección en el acceso de Microsoft y Android le entrega a la app la redirección. */
    private void volverDelNavegador(String direccion) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(direccion).openConnection();
        // Redirects are not followed, so the Location header can be read instead of loaded.
        // getHeaderField is what sends the request.
        conexion.setInstanceFollowRedirects(false);
        String redireccion = conexion.getHeaderField("Location");
        // newIntent on the controller delivers the redirect the way onNewIntent would reach the
        // running activity.
        web.control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redireccion)));
    }

    private JSONObject conectar() throws Exception {
        String id = web.llamar("CuentaMicrosoft", "conectar", "{\"cliente\":\"app-123\"}");
        Uri autorizar = abrirNavegador();
        // S256 shows that the authorize URL carries a hashed PKCE challenge.
        assertEquals("S256", autorizar.getQueryParameter("code_challenge_method"));
        volverDelNavegador(autorizar.toString());
        return web.respuesta(id, 10000).getJSONObject("data");
    }

    @Test
    public void conectarDaElTokenYQuedaConectadoHastaDesconectar() throws Exception {
        assertTrue(conectar().getString("token").startsWith("EwA"));
        // The client id passed to conectar is kept under "cliente" in the "onedrive" preferences.
        assertEquals("app-123", web.actividad.getSharedPreferences("onedrive", Context.MODE_PRIVATE).getString("cliente", null));
        assertTrue(web.pedir("CuentaMicrosoft", "conectado", "{}").getBoolean("conectado"));
        web.pedir("CuentaMicrosoft", "desconectar", "{}");
        assertFalse(web.pedir("CuentaMicrosoft", "conectado", "{}").getBoolean("conectado"));
    }

    @Test
    public void conectarRechazaLoQueNoEsDeEsteIntento() throws Exception {
        // A connect call without "cliente" fails at once with this exact text.
        assertEquals("Falta el ID de la app de Microsoft.", web.pedir("CuentaMicrosoft", "conectar", "{}").getString("error"));

        // A second connect while the first is still waiting makes the first reply "cancelado".
        String primero = web.llamar("CuentaMicrosoft", "conectar", "{\"cliente\":\"app-123\"}");
        abrirNavegador();
        String segundo = web.llamar("CuentaMicrosoft", "conectar", "{\"cliente\":\"app-123\"}");
        abrirNavegador();
        assertEquals("cancelado", web.respuesta(primero, 5000).getJSONObject("error").getString("message"));

        // A redirect whose state is "otro" does not belong to the pending attempt and cancels it.
        web.control.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CuentaMicrosoftPlugin.REDIRECCION + "?code=x&state=otro")));
        assertEquals("cancelado", web.respuesta(segundo, 5000).getJSONObject("error").getString("message"));

        String tercero = web.llamar("CuentaMicrosoft", "conectar", "{\"cliente\":\"app-123\"}");
        abrirNavegador();
        // A provider error uses error_description, percent-decoded as UTF-8, as the message:
        // "El%20usuario%20cancel%C3%B3" becomes "El usuario canceló".
        web.control.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse(CuentaMicrosoftPlugin.REDIRECCION + "?error=access_denied&error_description=El%20usuario%20cancel%C3%B3")));
        assertEquals("El usuario canceló", web.respuesta(tercero, 5000).getJSONObject("error").getString("message"));
    }

    @Test
    public void tokenRenuevaYSinRenovacionValidaPideLogin() throws Exception {
        assertEquals("requiere_login", web.pedir("CuentaMicrosoft", "token", "{}").getString("error"));
        String primero = conectar().getString("token");
        // A token call after connecting returns a new token with the same prefix, so it went
        // through renewal.
        String renovado = web.pedir("CuentaMicrosoft", "token", "{}").getString("token");
        assertTrue(renovado.startsWith("EwA") && !renovado.equals(primero));

        // Overwriting "renovacion" with a value whose renewal fails makes token ask for login and
        // also leaves the account disconnected.
        web.actividad.getSharedPreferences("onedrive", Context.MODE_PRIVATE).edit().putString("renovacion", "M.Cvencida").commit();
        assertEquals("requiere_login", web.pedir("CuentaMicrosoft", "token", "{}").getString("error"));
        assertFalse(web.pedir("CuentaMicrosoft", "conectado", "{}").getBoolean("conectado"));
    }

    @Test
    public void subirYBajarDevuelvenElMismoTexto() throws Exception {
        conectar();
        // Standard Base64 with NO_WRAP, so the value fits in a JSON string without line breaks.
        String datos = Base64.encodeToString("{\"saldo\":\"S/ 120\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JSONObject subida = web.pedir("CuentaMicrosoft", "subir",
            "{\"partes\":[\"Mis finanzas\",\"a/b.json\"],\"datos\":\"" + datos + "\",\"tipo\":\"application/json\"}");
        assertFalse(subida.has("error"));
        assertEquals("{\"saldo\":\"S/ 120\"}", web.pedir("CuentaMicrosoft", "bajar", "{\"partes\":[\"Mis finanzas\",\"a/b.json\"]}").getString("texto"));
        // "a/b.json" as one segment names a different item from the folders "a" then "b.json", so
        // this download finds no text.
        assertTrue(web.pedir("CuentaMicrosoft", "bajar", "{\"partes\":[\"Mis finanzas\",\"a\",\"b.json\"]}").isNull("texto"));
    }
}
