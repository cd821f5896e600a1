/*
 * Tests Fondo's background pass. procesar loads fondo.html in a WebView and blocks until the page
 * calls fin through the "Fondo" JavaScript interface, or until the timeout passes. Before each
 * test, two saved mails are created in Revisor.carpeta: e2 with mensaje.json and a 6-byte PDF, and
 * an empty a1. Fondo.ocupado and Fondo.appVisible are static flags shared with the code under
 * test, so they are set and reset here.
 */
package app.soldalio.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VistaWeb;

@RunWith(RobolectricTestRunner.class)
public class FondoTest {
    private final Context contexto = RuntimeEnvironment.getApplication();

    @Before
    public void guardarCorreos() throws Exception {
        // appVisible and ocupado are among the conditions under which procesar returns null
        // without doing any work.
        Fondo.appVisible = false;
        // Clears views left by earlier tests, so esperar finds the one this run creates.
        VistaWeb.vistas.clear();
        File e2 = new File(Revisor.carpeta(contexto), "e2");
        e2.mkdirs();
        Files.write(new File(e2, "mensaje.json").toPath(), "{\"id\":\"e2\"}".getBytes(StandardCharsets.UTF_8));
        // Bytes 0 and -1 are not text, so leer with false must return Base64. The test decodes it
        // back to 6 bytes.
        Files.write(new File(e2, "estado.pdf").toPath(), new byte[] {'%', 'P', 'D', 'F', 0, -1});
        new File(Revisor.carpeta(contexto), "a1").mkdirs();
    }

    /**
     * Builds a minimal main-frame GET and hands it to the view's WebViewClient, the way WebView
     * asks it for each resource.
     */
    private static WebResourceResponse pedir(WebView vista, String url) {
        WebResourceRequest pedido = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(vista).getWebViewClient().shouldInterceptRequest(vista, pedido);
    }

    @Test
    public void procesarCargaLaPaginaYDevuelveLoQueDaFin() throws Exception {
        // procesar blocks until fin or the timeout, so it runs on another thread. The lambda wraps
        // InterruptedException because a Supplier cannot throw checked exceptions.
        Future<JSONObject> corrida = CompletableFuture.supplyAsync(() -> {
            try {
                return Fondo.procesar(contexto, 20000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        WebView vista = Web.esperar(() -> VistaWeb.vistas.get("Fondo"));
        assertTrue(Fondo.ocupado);
        // The page load started at fondo.html. The ?v=2 request below still finds the same file,
        // so the query string is ignored.
        assertEquals("https://localhost/fondo.html", shadowOf(vista).getLastLoadedUrl());
        WebResourceResponse pagina = pedir(vista, "https://localhost/fondo.html?v=2");
        assertEquals("text/html", pagina.getMimeType());
        assertTrue(new String(pagina.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Fondo.fin("));
        // A path with no matching file is answered with 404, not left to the network.
        assertEquals(404, pedir(vista, "https://localhost/no-existe.js").getStatusCode());

        Fondo.Puente puente = (Fondo.Puente) shadowOf(vista).getJavascriptInterface("Fondo");
        // pendientes lists both folders, a1 and e2.
        assertEquals(2, new JSONObject(puente.pendientes()).getJSONArray("lista").length());
        // leer takes paths relative to the app files folder. true returns text and false returns
        // Base64.
        assertEquals("{\"id\":\"e2\"}", puente.leer("gmail/e2/mensaje.json", true));
        assertEquals(6, Base64.decode(puente.leer("gmail/e2/estado.pdf", false), Base64.DEFAULT).length);
        // Both the gmail folder itself and a path that climbs out of it through ".." must throw
        // SecurityException.
        for (String afuera : new String[] {"gmail", "gmail/../shared_prefs/revision.xml"}) {
            try {
                puente.leer(afuera, true);
                throw new AssertionError(afuera);
            } catch (SecurityException esperada) {
                // fuera de files/gmail
            }
        }
        // marcar takes a JSON array of ids and deletes each id's folder.
        puente.marcar("[\"a1\"]");
        assertFalse(new File(Revisor.carpeta(contexto), "a1").exists());
        // The JSON given to fin becomes procesar's return value, and ocupado is cleared once it
        // returns.
        puente.fin("{\"movs\":1,\"esperando\":1}");
        assertEquals(1, corrida.get().getInt("esperando"));
        assertFalse(Fondo.ocupado);
    }

    @Test
    public void sinFinOConLaAppVisibleNoHayResultado() throws Exception {
        // With no fin call within 100 ms, procesar returns null and still clears ocupado.
        assertNull(Fondo.procesar(contexto, 100));
        assertFalse(Fondo.ocupado);
        Fondo.appVisible = true;
        Fondo.ocupado = true;
        // When it returns at once, procesar leaves ocupado as it found it. The test resets it,
        // since the flag is static.
        assertNull(Fondo.procesar(contexto, 20000));
        assertTrue(Fondo.ocupado);
        Fondo.ocupado = false;
    }
}
