// Stand-in del proveedor de WebView: un ServiceWorkerController que no hace nada, porque Robolectric
// no trae ninguno y el Bridge de Capacitor le pide uno al arrancar.
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each getInstance call builds a new controller whose settings are null and that ignores any
 * client set on it, unlike Android, which returns one shared controller with real settings.
 */
@Implements(ServiceWorkerController.class)
public class SinServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient cliente) {}
        };
    }
}
