// Stand-in de Google sign-in: ver AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context contexto) {
        return new AuthorizationClient(contexto);
    }
}
