// Stand-in de Google sign-in: ver AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
    private final String token;
    private final List<String> otorgados;
    private final PendingIntent pantalla;

    AuthorizationResult(String token, List<String> otorgados, PendingIntent pantalla) {
        this.token = token;
        this.otorgados = otorgados;
        this.pantalla = pantalla;
    }

    public boolean hasResolution() {
        return pantalla != null;
    }

    public PendingIntent getPendingIntent() {
        return pantalla;
    }

    public String getAccessToken() {
        return token;
    }

    public List<String> getGrantedScopes() {
        return otorgados;
    }
}
