package app.soldalio.finanzas;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Pide los permisos de Revisor.PERMISOS a través de la API de autorización de
 * Play Services y devuelve un token de acceso a la web.
 *
 * Si Google ya dio permiso antes devuelve el token sin pantalla. Si no, el
 * SDK devuelve un PendingIntent con su propio diálogo de consentimiento.
 */
@CapacitorPlugin(name = "CuentaGoogle")
public class CuentaGooglePlugin extends Plugin {

    /** Motivo de rechazo cuando hace falta mostrar el diálogo de permiso. */
    private static final String REQUIERE_LOGIN = "requiere_login";

    private ActivityResultLauncher<IntentSenderRequest> lanzador;
    private PluginCall pendiente;

    @Override
    public void load() {
        // Launchers must be registered before the activity reaches STARTED, so this is done in
        // load() and not when the dialog is needed.
        lanzador = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::alVolver);
    }

    @PluginMethod
    public void autorizar(PluginCall llamada) {
        // A missing key means interactive; a null value counts as false.
        boolean interactivo = Boolean.TRUE.equals(
            llamada.getBoolean("interactivo", true));

        AuthorizationRequest peticion = AuthorizationRequest.builder()
            .setRequestedScopes(Revisor.PERMISOS)
            .build();

        Identity.getAuthorizationClient(getActivity())
            .authorize(peticion)
            .addOnSuccessListener(resultado -> {
                // Without a resolution, access was already granted and the token comes back with
                // no screen.
                if (!resultado.hasResolution()) {
                    responder(llamada, resultado);
                    return;
                }
                // Silent callers get REQUIERE_LOGIN instead of a dialog, so the web side chooses
                // when to show one.
                if (!interactivo) {
                    llamada.reject(REQUIERE_LOGIN);
                    return;
                }
                // Only one call is held: a call still waiting on an earlier dialog is rejected as
                // "cancelado", and alVolver settles the stored call when a dialog returns.
                if (pendiente != null) {
                    pendiente.reject("cancelado");
                }
                pendiente = llamada;
                lanzador.launch(new IntentSenderRequest.Builder(
                    resultado.getPendingIntent().getIntentSender())
                        .build());
            })
            .addOnFailureListener(e -> llamada.reject(explicar(e), e));
    }

    private void alVolver(ActivityResult resultado) {
        // Cleared before settling, so a repeated result cannot settle the same call twice.
        PluginCall llamada = pendiente;
        pendiente = null;
        if (llamada == null) {
            return;
        }
        // Any result other than RESULT_OK, such as backing out of the dialog, rejects as
        // "cancelado".
        if (resultado.getResultCode() != Activity.RESULT_OK) {
            llamada.reject("cancelado");
            return;
        }
        try {
            AuthorizationResult concedido = Identity.getAuthorizationClient(getActivity())
                .getAuthorizationResultFromIntent(resultado.getData());
            responder(llamada, concedido);
        } catch (ApiException e) {
            llamada.reject(explicar(e), e);
        }
    }

    private static void responder(PluginCall llamada, AuthorizationResult resultado) {
        JSObject salida = new JSObject();
        salida.put("token", resultado.getAccessToken());
        llamada.resolve(salida);
    }

    /** Código 10: Google aún no reconoce la app. */
    private static String explicar(Exception e) {
        if (e instanceof ApiException
            && ((ApiException) e).getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
            return "Google aún no reconoce esta app (código 10). "
                + "El registro puede tardar unas horas: inténtalo más tarde.";
        }
        // Falls back to fixed text so the rejection message is never null.
        return e.getMessage() == null ? "No se pudo conectar con Google." : e.getMessage();
    }
}
