// Stand-ins de Microsoft: el acceso (login.microsoftonline.com/consumers/oauth2/v2.0/, un servicio de
// acceso que no se rehace: entra la única cuenta al instante) y un OneDrive pequeño que guarda de verdad
// lo que la app sube (graph.microsoft.com/v1.0/me/drive/root:/<ruta>:/content).
package stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class Microsoft {
    static final String ACCESO = "/consumers/oauth2/v2.0/";
    static final String DRIVE = "/v1.0/me/drive/root:/";
    static final String DESCARGAS = "/descargas/";
    // Cada código de un solo uso con el client_id, el redirect_uri y el desafío PKCE de su authorize.
    private static final Map<String, String[]> codigos = new ConcurrentHashMap<>();
    private static final Map<String, String> renovaciones = new ConcurrentHashMap<>();
    private static final Set<String> accesos = ConcurrentHashMap.newKeySet();
    private static final Map<String, byte[]> archivos = new ConcurrentHashMap<>();
    private static final Map<String, String> descargas = new ConcurrentHashMap<>();

    private Microsoft() {}

    static void acceso(HttpExchange x) throws IOException {
        try {
            if (x.getRequestURI().getPath().endsWith("/authorize")) {
                Map<String, String> p = Servidor.parametros(x.getRequestURI().getRawQuery());
                String codigo = UUID.randomUUID().toString();
                codigos.put(codigo, new String[] {p.get("client_id"), p.get("redirect_uri"), p.get("code_challenge")});
                x.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + codigo + "&state=" + p.get("state"));
                Servidor.responder(x, 302, null, new byte[0]);
                return;
            }
            Map<String, String> p = Servidor.parametros(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cliente;
            if ("authorization_code".equals(p.get("grant_type"))) {
                String[] dado = codigos.remove(String.valueOf(p.get("code")));
                if (dado == null) {
                    rechazar(x, "The provided authorization code is invalid or has already been used.");
                    return;
                }
                // Only the S256 challenge is checked; the platform also accepts the plain method.
                String desafio = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
                    String.valueOf(p.get("code_verifier")).getBytes(StandardCharsets.US_ASCII)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                if (!dado[0].equals(p.get("client_id")) || !dado[1].equals(p.get("redirect_uri")) || !dado[2].equals(desafio)) {
                    rechazar(x, "The code_verifier, client_id or redirect_uri does not match the authorization request.");
                    return;
                }
                cliente = dado[0];
            } else {
                // Any grant_type other than authorization_code lands here as a refresh; the
                // Microsoft identity platform rejects unsupported grant types.
                cliente = renovaciones.remove(String.valueOf(p.get("refresh_token")));
                if (cliente == null || !cliente.equals(p.get("client_id"))) {
                    rechazar(x, "The refresh token is invalid or expired.");
                    return;
                }
            }
            String acceso = "EwA" + UUID.randomUUID(), renovacion = "M.C" + UUID.randomUUID();
            // Access tokens are never removed, so they stay valid for the whole process despite
            // expires_in 3600, and expiry never shows up in tests.
            accesos.add(acceso);
            renovaciones.put(renovacion, cliente);
            Servidor.json(x, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600)
                .put("access_token", acceso).put("refresh_token", renovacion));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void rechazar(HttpExchange x, String motivo) throws Exception {
        Servidor.json(x, 400, new JSONObject().put("error", "invalid_grant").put("error_description", motivo));
    }

    static void drive(HttpExchange x) throws IOException {
        try {
            if (!accesos.contains(String.valueOf(Servidor.portador(x)))) {
                Servidor.json(x, 401, graph("InvalidAuthenticationToken", "Access token is invalid."));
                return;
            }
            String ruta = x.getRequestURI().getRawPath().substring(DRIVE.length()).replaceFirst(":/content$", "");
            if ("PUT".equals(x.getRequestMethod())) {
                byte[] datos = x.getRequestBody().readAllBytes();
                archivos.put(ruta, datos);
                Servidor.json(x, 201, new JSONObject().put("name", ruta.substring(ruta.lastIndexOf('/') + 1)).put("size", datos.length));
            } else if (!archivos.containsKey(ruta)) {
                Servidor.json(x, 404, graph("itemNotFound", "The resource could not be found."));
            } else {
                String id = UUID.randomUUID().toString();
                descargas.put(id, ruta);
                x.getResponseHeaders().set("Location", "https://graph.microsoft.com" + DESCARGAS + id);
                Servidor.responder(x, 302, null, new byte[0]);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** La dirección de descarga: sin token de portador. */
    static void descargar(HttpExchange x) throws IOException {
        // Download ids never expire here, while Graph's pre-authenticated download URLs are
        // short-lived.
        String ruta = descargas.get(x.getRequestURI().getPath().substring(DESCARGAS.length()));
        byte[] datos = ruta == null ? null : archivos.get(ruta);
        if (datos == null) Servidor.responder(x, 404, null, new byte[0]);
        else Servidor.responder(x, 200, "application/octet-stream", datos);
    }

    private static JSONObject graph(String codigo, String mensaje) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", codigo).put("message", mensaje));
    }
}
