/*
 * Connects the app to a Microsoft personal account with OAuth authorization code plus PKCE, then
 * reads and writes files in that account's OneDrive through Microsoft Graph. conectar opens the
 * browser and keeps the pending call with its verifier, state and client ID; handleOnNewIntent
 * takes the redirect, checks the state and trades the code for tokens on a new thread, saving the
 * client ID and refresh token in private preferences. token, subir and bajar run on background
 * threads through enSegundoPlano, and each one first gets a fresh access token from the stored
 * refresh token via tokenActual. A refresh rejected as invalid_grant deletes the refresh token, so
 * the web side gets requiere_login and must call conectar again.
 */
package app.soldalio.finanzas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OneDrive para Android como cliente público con PKCE: abre el navegador,
 * recibe el código por la redirección de la app y lo cambia aquí por los
 * tokens. El token de renovación se guarda en las preferencias "onedrive".
 */
@CapacitorPlugin(name = "CuentaMicrosoft")
public class CuentaMicrosoftPlugin extends Plugin {

    /**
     * Must be identical in the authorize request and the token exchange; handleOnNewIntent also
     * uses it as a prefix to recognise the returning intent.
     */
    static final String REDIRECCION = "app.soldalio.finanzas://onedrive";

    private static final String GRAPH = "https://graph.microsoft.com/v1.0/me/drive/root:/";
    private static final String AUTORIDAD =
        "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    private static final String PERMISOS = "Files.ReadWrite offline_access";
    private static final String REQUIERE_LOGIN = "requiere_login";

    /**
     * Login state shared between conectar and handleOnNewIntent; only one flow is held at a time,
     * and each conectar overwrites these values.
     */
    private PluginCall pendiente;
    private String verificador, estado, clientePendiente;

    /**
     * Holds the keys "cliente" and "renovacion"; conectado checks only renovacion and desconectar
     * clears both.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("onedrive", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void conectar(PluginCall llamada) {
        // A missing or blank client ID becomes empty after trim and is rejected before any stored
        // state changes.
        String cliente = llamada.getString("cliente", "").trim();
        if (cliente.isEmpty()) {
            llamada.reject("Falta el ID de la app de Microsoft.");
            return;
        }
        // A login still waiting for its redirect is rejected as "cancelado" and replaced, because
        // handleOnNewIntent settles only the most recent call.
        if (pendiente != null) {
            pendiente.reject("cancelado");
        }

        // New values on every attempt: 32 random bytes give 43 URL-safe characters; only the
        // verifier's challenge is sent now, and the verifier itself goes out later in the token
        // exchange.
        verificador = aleatorio();
        estado = aleatorio();
        clientePendiente = cliente;

        // The authorize endpoint sends the code back to REDIRECCION with the same state value,
        // which is checked on return.
        Uri destino = Uri.parse(AUTORIDAD + "authorize").buildUpon()
            .appendQueryParameter("client_id", cliente)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", REDIRECCION)
            .appendQueryParameter("scope", PERMISOS)
            .appendQueryParameter("state", estado)
            .appendQueryParameter("code_challenge", desafio(verificador))
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("prompt", "select_account")
            .build();

        // Keep-alive stops Capacitor from releasing the call when this method returns, so
        // handleOnNewIntent can settle it later.
        llamada.setKeepAlive(true);
        pendiente = llamada;
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, destino));
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri devuelta = intent.getData();
        // Intents that are not this redirect, or that arrive with no login waiting, are ignored
        // here and still reach the superclass handling above.
        if (devuelta == null
            || !devuelta.toString().startsWith(REDIRECCION)
            || pendiente == null) {
            return;
        }
        PluginCall llamada = pendiente;
        pendiente = null;
        // Keep-alive is switched off once the call is taken, so the resolve or reject below
        // releases it.
        llamada.setKeepAlive(false);

        String codigo = devuelta.getQueryParameter("code");
        // A missing code or a state different from the one sent rejects the call, using the
        // redirect's error_description when present and "cancelado" otherwise.
        if (codigo == null || !estado.equals(devuelta.getQueryParameter("state"))) {
            String motivo = devuelta.getQueryParameter("error_description");
            llamada.reject(motivo != null ? motivo : "cancelado");
            return;
        }

        // Copied to locals because a new conectar could replace the fields while the exchange
        // thread is still running.
        String cliente = clientePendiente;
        String verificador = this.verificador;
        new Thread(() -> {
            try {
                JSONObject datos = pedirToken(cliente,
                    "grant_type=authorization_code"
                        + "&code=" + cod(codigo)
                        + "&redirect_uri=" + cod(REDIRECCION)
                        + "&code_verifier=" + cod(verificador));
                // If the response has no refresh_token, getString throws, nothing is saved and the
                // call is rejected; otherwise both keys are stored before resolving.
                prefs().edit()
                    .putString("cliente", cliente)
                    .putString("renovacion", datos.getString("refresh_token"))
                    .apply();
                JSObject salida = new JSObject();
                salida.put("token", datos.getString("access_token"));
                llamada.resolve(salida);
            } catch (Exception e) {
                llamada.reject(e.getMessage() != null
                    ? e.getMessage() : "No se pudo conectar con Microsoft.", e);
            }
        }).start();
    }

    @PluginMethod
    public void token(PluginCall llamada) {
        // Nothing is cached: every call performs a full refresh against the token endpoint.
        enSegundoPlano(llamada, () -> {
            JSObject salida = new JSObject();
            salida.put("token", tokenActual());
            return salida;
        });
    }

    @PluginMethod
    public void subir(PluginCall llamada) {
        enSegundoPlano(llamada, () -> {
            // A missing "datos" value decodes to zero bytes, which uploads an empty file.
            byte[] datos = Base64.decode(llamada.getString("datos", ""), Base64.DEFAULT);
            // The URL is the Graph path form, e.g. partes ["Copias","datos.json"] gives
            // root:/Copias/datos.json:/content; conflictBehavior=replace overwrites an existing
            // item.
            HttpURLConnection conexion = (HttpURLConnection) new URL(
                GRAPH + ruta(llamada) + ":/content?@microsoft.graph.conflictBehavior=replace")
                .openConnection();
            try {
                conexion.setRequestMethod("PUT");
                conexion.setDoOutput(true);
                conexion.setConnectTimeout(20000);
                conexion.setReadTimeout(60000);
                conexion.setRequestProperty("Authorization", "Bearer " + tokenActual());
                conexion.setRequestProperty("Content-Type",
                    llamada.getString("tipo", "application/octet-stream"));
                try (OutputStream salida = conexion.getOutputStream()) {
                    salida.write(datos);
                }
                int codigo = conexion.getResponseCode();
                // Any status of 300 or more fails, with Graph's error message appended when the
                // error body has one.
                if (codigo >= 300) {
                    throw new Exception("OneDrive respondió " + codigo
                        + " al guardar. " + mensajeGraph(conexion));
                }
                return new JSObject();
            } finally {
                conexion.disconnect();
            }
        });
    }

    /** Devuelve el texto, o null si el archivo no existe. */
    @PluginMethod
    public void bajar(PluginCall llamada) {
        enSegundoPlano(llamada, () -> {
            HttpURLConnection conexion = (HttpURLConnection) new URL(
                GRAPH + ruta(llamada) + ":/content").openConnection();
            try {
                conexion.setConnectTimeout(20000);
                conexion.setReadTimeout(60000);
                // Redirects are not followed automatically; a 3xx with a Location header is
                // followed below by a second request that carries no Authorization header.
                conexion.setInstanceFollowRedirects(false);
                conexion.setRequestProperty("Authorization", "Bearer " + tokenActual());
                int codigo = conexion.getResponseCode();
                JSObject salida = new JSObject();
                // A missing file resolves with texto set to JSON null instead of rejecting.
                if (codigo == HttpURLConnection.HTTP_NOT_FOUND) {
                    salida.put("texto", JSObject.NULL);
                } else if (codigo >= 300 && codigo < 400
                    && conexion.getHeaderField("Location") != null) {
                    HttpURLConnection seguir = (HttpURLConnection)
                        new URL(conexion.getHeaderField("Location")).openConnection();
                    try {
                        seguir.setConnectTimeout(20000);
                        seguir.setReadTimeout(60000);
                        int codigoSeguir = seguir.getResponseCode();
                        if (codigoSeguir >= 300) {
                            throw new Exception("OneDrive respondió " + codigoSeguir
                                + " al descargar.");
                        }
                        salida.put("texto", leer(seguir.getInputStream()));
                    } finally {
                        seguir.disconnect();
                    }
                } else if (codigo >= 300) {
                    throw new Exception("OneDrive respondió " + codigo
                        + " al leer. " + mensajeGraph(conexion));
                } else {
                    // Note that leer returns "{}" if the connection yields no stream.
                    salida.put("texto", leer(conexion.getInputStream()));
                }
                return salida;
            } finally {
                conexion.disconnect();
            }
        });
    }

    @PluginMethod
    public void conectado(PluginCall llamada) {
        JSObject salida = new JSObject();
        // Only the presence of a stored refresh token is checked, with no network call, so true
        // does not prove it still works.
        salida.put("conectado", prefs().getString("renovacion", null) != null);
        llamada.resolve(salida);
    }

    @PluginMethod
    public void desconectar(PluginCall llamada) {
        // Removes both stored keys; a login still waiting in pendiente is left as it is.
        prefs().edit().clear().apply();
        llamada.resolve();
    }

    /**
     * Refresca el token o lanza ErrorMicrosoft si la conexión ya no sirve.
     * Sincronizado para que dos hilos no renueven el token a la vez.
     */
    private synchronized String tokenActual() throws Exception {
        // A missing client or refresh token throws with vencido true, which enSegundoPlano turns
        // into requiere_login.
        String cliente = prefs().getString("cliente", null);
        String renovacion = prefs().getString("renovacion", null);
        if (cliente == null || renovacion == null) {
            throw new ErrorMicrosoft(REQUIERE_LOGIN, true);
        }
        JSONObject datos = pedirToken(cliente,
            "grant_type=refresh_token&refresh_token=" + cod(renovacion));
        // When the response carries a new refresh token it replaces the stored one; otherwise the
        // old value stays.
        if (datos.has("refresh_token")) {
            prefs().edit().putString("renovacion", datos.getString("refresh_token")).apply();
        }
        return datos.getString("access_token");
    }

    private static JSONObject pedirToken(String cliente, String parametros) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection)
            new URL(AUTORIDAD + "token").openConnection();
        try {
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setConnectTimeout(20000);
            conexion.setReadTimeout(30000);
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // client_id and scope go into every request; the caller's parameters must already be
            // form-encoded, which is why callers wrap each value in cod.
            byte[] cuerpo = ("client_id=" + cod(cliente)
                + "&scope=" + cod(PERMISOS)
                + "&" + parametros).getBytes(StandardCharsets.UTF_8);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(cuerpo);
            }
            int codigo = conexion.getResponseCode();
            // A status of 400 or more reads the error stream; either body is parsed as JSON, so a
            // non-JSON body throws a generic exception.
            JSONObject datos = new JSONObject(leer(codigo >= 400
                ? conexion.getErrorStream() : conexion.getInputStream()));
            // Only "invalid_grant" sets vencido, marking the code or refresh token as no longer
            // accepted; other errors leave the stored token alone.
            if (codigo >= 400) {
                String error = datos.optString("error");
                throw new ErrorMicrosoft("Microsoft respondió: "
                    + datos.optString("error_description", error),
                    "invalid_grant".equals(error));
            }
            return datos;
        } finally {
            conexion.disconnect();
        }
    }

    private void enSegundoPlano(PluginCall llamada, Tarea tarea) {
        new Thread(() -> {
            try {
                llamada.resolve(tarea.hacer());
            } catch (ErrorMicrosoft e) {
                // A vencido error erases only renovacion, so conectado reports false while the
                // client ID stays stored.
                if (e.vencido) {
                    prefs().edit().remove("renovacion").apply();
                }
                llamada.reject(e.vencido ? REQUIERE_LOGIN : e.getMessage(), e);
            } catch (Exception e) {
                llamada.reject(e.getMessage() != null
                    ? e.getMessage() : "Sin conexión con Microsoft.", e);
            }
        }).start();
    }

    /**
     * Each element is percent-encoded on its own and joined with "/", so a slash inside a name
     * stays part of that name; ["a b","x.json"] gives "a%20b/x.json".
     */
    private static String ruta(PluginCall llamada) throws Exception {
        StringBuilder unida = new StringBuilder();
        JSONArray partes = llamada.getArray("partes");
        for (int i = 0; i < partes.length(); i++) {
            unida.append(i == 0 ? "" : "/").append(Uri.encode(partes.getString(i)));
        }
        return unida.toString();
    }

    /**
     * With no error stream leer returns "{}", optJSONObject("error") is null and the resulting
     * exception is caught, giving an empty message.
     */
    private static String mensajeGraph(HttpURLConnection conexion) {
        try {
            return new JSONObject(leer(conexion.getErrorStream()))
                .optJSONObject("error").optString("message", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null stream returns "{}" so the JSON parsers above receive an empty object instead of
     * failing on null.
     */
    private static String leer(InputStream entrada) throws Exception {
        if (entrada == null) {
            return "{}";
        }
        try (InputStream flujo = entrada) {
            ByteArrayOutputStream retenido = new ByteArrayOutputStream();
            byte[] bloque = new byte[4096];
            int leido;
            while ((leido = flujo.read(bloque)) > 0) {
                retenido.write(bloque, 0, leido);
            }
            return retenido.toString("UTF-8");
        }
    }

    /**
     * Form encoding turns spaces into "+", e.g. the scope becomes
     * "Files.ReadWrite+offline_access".
     */
    private static String cod(String valor) throws Exception {
        return URLEncoder.encode(valor, "UTF-8");
    }

    private static String aleatorio() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The S256 challenge is the SHA-256 of the verifier's ASCII bytes, base64url without padding:
     * 32 digest bytes give 43 characters.
     */
    private static String desafio(String verificador) {
        try {
            return Base64.encodeToString(
                MessageDigest.getInstance("SHA-256")
                    .digest(verificador.getBytes(StandardCharsets.US_ASCII)),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * vencido marks an error after which the stored login can no longer be used, so enSegundoPlano
     * deletes the refresh token.
     */
    static class ErrorMicrosoft extends Exception {
        final boolean vencido;
        ErrorMicrosoft(String mensaje, boolean vencido) {
            super(mensaje);
            this.vencido = vencido;
        }
    }

    /**
     * Work run by enSegundoPlano: the returned object resolves the call and any exception rejects
     * it.
     */
    interface Tarea {
        JSObject hacer() throws Exception;
    }
}
