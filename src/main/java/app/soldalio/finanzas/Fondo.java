package app.soldalio.finanzas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Corre el revisor web sin la app visible: crea un WebView propio, carga
 * `public/fondo.html` desde los assets bajo el origen `https://localhost/` y espera a
 * que el JS llame a `fin` con el resultado (en JSON) a través del puente `Fondo`.
 */
final class Fondo {

    // true mientras la app está en primer plano; entonces no se corre el revisor de fondo.
    static volatile boolean appVisible = false;
    // true mientras hay una corrida de fondo en curso.
    static volatile boolean ocupado = false;

    private Fondo() {}

    // Espera hasta `timeoutMs` a que el JS llame a `fin`; devuelve null si la app está
    // visible, si no hubo respuesta o si la respuesta no es JSON válido.
    static JSONObject procesar(Context ctx, long timeoutMs) throws InterruptedException {
        // Returns null without touching `ocupado` when the app is in the foreground.
        if (appVisible) return null;
        ocupado = true;
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> resultado = new AtomicReference<>();
        AtomicReference<WebView> vistaRef = new AtomicReference<>();
        Handler principal = new Handler(Looper.getMainLooper());
        try {
            // WebView must be created on the main thread. `procesar` blocks in `await`, so it must
            // be called off the main thread, or this post cannot run until the timeout.
            principal.post(() -> {
                WebView wv = new WebView(ctx);
                vistaRef.set(wv);
                WebSettings s = wv.getSettings();
                s.setJavaScriptEnabled(true);
                // el JS usa localStorage.
                s.setDomStorageEnabled(true);
                wv.addJavascriptInterface(new Puente(ctx, resultado, latch), "Fondo");
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        // sirve los assets bajo `https://localhost/` en lugar de `file://`
                        if (!url.startsWith("https://localhost/")) return null;
                        String asset = url.substring("https://localhost/".length());
                        return assetResponse(ctx, asset);
                    }
                    // el bundle es estatico, no debe navegar a ningun lado
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Blocks every navigation from page content. `loadUrl` itself does not
                        // pass through here.
                        return true;
                    }
                });
                wv.loadUrl("https://localhost/fondo.html");
            });
            // el JS llama a `fin` para devolver el resultado
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            // The main looper runs posts in order, so the destroy always comes after the creation
            // post. `ocupado` is cleared even on interruption.
            principal.post(() -> {
                WebView wv = vistaRef.get();
                if (wv != null) wv.destroy();
            });
            ocupado = false;
        }
        try {
            if (resultado.get() == null) return null;
            return new JSONObject(resultado.get());
        } catch (Exception e) {
            return null;
        }
    }

    private static WebResourceResponse assetResponse(Context ctx, String assetPath) {
        // Query and fragment are dropped, so "app.js?v=2" maps to the asset "app.js".
        String limpio = assetPath.split("[?#]")[0];
        String mime;
        if (limpio.endsWith(".html")) mime = "text/html";
        else if (limpio.endsWith(".js") || limpio.endsWith(".mjs")) mime = "text/javascript";
        else if (limpio.endsWith(".css")) mime = "text/css";
        else if (limpio.endsWith(".json")) mime = "application/json";
        else mime = "application/octet-stream";
        try {
            InputStream in = ctx.getAssets().open("public/" + limpio);
            return new WebResourceResponse(mime, "UTF-8", in);
        } catch (Exception e) {
            // A missing asset answers 404 instead of failing the load.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "No existe", null, null);
        }
    }

    /**
     * Lo que el JS del fondo puede invocar: listar y leer los pendientes de `Revisor`,
     * marcarlos como procesados y devolver el resultado con `fin()`.
     */
    static final class Puente {
        private final Context ctx;
        private final AtomicReference<String> resultado;
        private final CountDownLatch fin;

        Puente(Context ctx, AtomicReference<String> resultado, CountDownLatch fin) {
            this.ctx = ctx;
            this.resultado = resultado;
            this.fin = fin;
        }

        @JavascriptInterface
        public String pendientes() throws Exception {
            return Revisor.pendientes(ctx).toString();
        }

        @JavascriptInterface
        public String leer(String nombre, boolean comoTexto) throws Exception {
            // Canonical paths resolve ".." and symlinks. `nombre` is relative to getFilesDir(),
            // not to Revisor's folder.
            File dir = Revisor.carpeta(ctx).getCanonicalFile();
            File f = new File(ctx.getFilesDir(), nombre).getCanonicalFile();
            // Accepts only files strictly inside the folder. The trailing separator rejects the
            // folder itself and siblings whose names start the same way.
            if (!f.getPath().startsWith(dir.getPath() + File.separator)) {
                throw new SecurityException("Ruta no permitida");
            }
            byte[] bytes = Files.readAllBytes(f.toPath());
            if (comoTexto) return new String(bytes, StandardCharsets.UTF_8);
            // Binary content crosses the string-only bridge as Base64 with no line breaks.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        @JavascriptInterface
        public void marcar(String nombresJson) throws Exception {
            JSONArray arr = new JSONArray(nombresJson);
            for (int i = 0; i < arr.length(); i++) {
                // getName() keeps only the last component, so "x/../y.json" deletes "y.json" in
                // Revisor's folder.
                Revisor.borrar(new File(Revisor.carpeta(ctx), new File(arr.getString(i)).getName()));
            }
        }

        @JavascriptInterface
        public void fin(String resultadoJson) {
            resultado.set(resultadoJson);
            // Releases `procesar`. A later `fin` would still overwrite `resultado`, but the latch
            // is already open.
            fin.countDown();
        }
    }
}
