// Stand-in de Google sign-in (la autorización de Play services es un servicio de acceso del equipo y
// no se rehace): guarda, para el proceso, lo que la cuenta respondió a cada permiso que esta app pidió
// y los tokens que emitió con sus permisos. Le pasa el trabajo a las Tasks reales. El stand-in de
// Gmail acepta solo los tokens emitidos aquí y no borrados (permisosDe).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthorizationClient {
    /** La acción de la pantalla de consentimiento; su extra PERMISOS lleva los permisos pedidos. */
    public static final String CONSENTIMIENTO = "com.google.android.gms.auth.CONSENTIMIENTO";
    /** En la respuesta de la pantalla: los permisos que la cuenta dejó marcados (sin él, todos). */
    public static final String PERMISOS = "permisos";

    /** Una prueba lo pone en false: Google no reconoce la app y responde el código 10. */
    public static volatile boolean registrada = true;
    // Por permiso: true si la cuenta lo dio, false si lo dejó sin marcar.
    private static final Map<String, Boolean> respuestas = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> tokens = new ConcurrentHashMap<>();
    private static volatile List<String> pedidos = new ArrayList<>();

    private final Context contexto;

    AuthorizationClient(Context contexto) {
        this.contexto = contexto;
    }

    /** Sin pantalla si la cuenta ya respondió cada permiso pedido; si no, la pantalla de consentimiento. */
    public Task<AuthorizationResult> authorize(AuthorizationRequest pedido) {
        if (!registrada) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        ArrayList<String> nombres = new ArrayList<>();
        for (Scope s : pedido.getRequestedScopes()) nombres.add(s.getScopeUri());
        // Both branches return an already completed Task, so listeners run at once; Play services
        // completes authorize asynchronously.
        if (respuestas.keySet().containsAll(nombres)) return Tasks.forResult(emitir());
        pedidos = nombres;
        Intent pantalla = new Intent(CONSENTIMIENTO).setPackage(contexto.getPackageName())
            .putStringArrayListExtra(PERMISOS, nombres);
        return Tasks.forResult(new AuthorizationResult(null, null, PendingIntent.getActivity(contexto, 0, pantalla,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    /** La respuesta OK de la pantalla: queda la decisión de la cuenta y sale un token. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent respuesta) throws ApiException {
        List<String> marcados = respuesta == null ? null : respuesta.getStringArrayListExtra(PERMISOS);
        for (String p : pedidos) respuestas.put(p, marcados == null || marcados.contains(p));
        return emitir();
    }

    private static AuthorizationResult emitir() {
        List<String> otorgados = new ArrayList<>();
        respuestas.forEach((permiso, dado) -> { if (dado) otorgados.add(permiso); });
        String token = "ya29." + UUID.randomUUID();
        tokens.put(token, otorgados);
        return new AuthorizationResult(token, otorgados, null);
    }

    /** Los permisos con que se emitió un token vigente, o null. */
    public static List<String> permisosDe(String token) {
        return token == null ? null : tokens.get(token);
    }

    public static void borrar(String token) {
        tokens.remove(token);
    }

    /** Una cuenta nueva: sin respuestas ni tokens, y la app registrada. */
    public static void olvidar() {
        respuestas.clear();
        tokens.clear();
        registrada = true;
    }
}
