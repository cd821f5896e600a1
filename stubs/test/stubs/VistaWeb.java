// Stand-in del proveedor de WebView, la parte del equipo que Robolectric no trae: dice qué WebView
// está instalado y guarda lo que la app le da al JavaScript, que aquí no corre: cada guion que evalúa
// (las respuestas del bridge) y, por nombre de interfaz, la última vista que la recibió.
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Always reports the same installed WebView package. On top of Robolectric's shadow, it records
 * every evaluated script and keeps the latest view given each interface name, so registering a
 * name again replaces the earlier view.
 */
@Implements(WebView.class)
public class VistaWeb extends ShadowWebView {
    public static final List<String> guiones = new CopyOnWriteArrayList<>();
    public static final Map<String, WebView> vistas = new ConcurrentHashMap<>();

    @RealObject private WebView vista;

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String guion, ValueCallback<String> alTerminar) {
        guiones.add(guion);
        super.evaluateJavascript(guion, alTerminar);
    }

    @Override
    @Implementation
    protected void addJavascriptInterface(Object objeto, String nombre) {
        super.addJavascriptInterface(objeto, nombre);
        vistas.put(nombre, vista);
    }
}
