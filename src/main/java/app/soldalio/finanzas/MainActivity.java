package app.soldalio.finanzas;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins nativos propios de la app.
        registerPlugin(CuentaGooglePlugin.class);
        registerPlugin(CuentaMicrosoftPlugin.class);
        registerPlugin(DictadoPlugin.class);
        registerPlugin(RevisionPlugin.class);
        // Va después del registro: el BridgeActivity arranca el bridge adentro de super.onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume(). `Fondo.procesar` refuses to run while this is true.
        Fondo.appVisible = true;
    }

    @Override
    public void onPause() {
        // con la app en segundo plano, el revisor de fondo puede volver a correr
        Fondo.appVisible = false;
        super.onPause();
    }
}
