// Stand-in de Google sign-in: ver AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> permisos;

    private AuthorizationRequest(List<Scope> permisos) {
        this.permisos = permisos;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Scope> getRequestedScopes() {
        return permisos;
    }

    public static final class Builder {
        private List<Scope> permisos = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> permisos) {
            this.permisos = new ArrayList<>(permisos);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(permisos);
        }
    }
}
