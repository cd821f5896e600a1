// Stand-in de Google sign-in (Play services, un servicio de acceso del equipo que no se rehace):
// solo lo que llama la app. Ver api/identity/AuthorizationClient.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationClient;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    /** El token deja de valer. */
    public static void clearToken(Context contexto, String token) {
        AuthorizationClient.borrar(token);
    }
}
