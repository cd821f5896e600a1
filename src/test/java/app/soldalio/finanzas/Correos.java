/*
 * Builds the mailbox that the Gmail-review tests run against, and plays the Google account's
 * answer to the consent screen. preparar resets the authorization client, starts Servidor and
 * loads four messages built by mensaje into Gmail. conceder asks for Revisor.PERMISOS and then
 * feeds back the result intent. preparar's first step is AuthorizationClient.olvidar, so a test
 * that calls preparar again must call conceder again afterwards.
 */
package app.soldalio.finanzas;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;


import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.Gmail;
import stubs.Servidor;

/** El buzón de las pruebas y la cuenta de Google que da permisos. */
final class Correos {
    /**
     * Exact text of e2's attachment. RevisionTest expects the saved estado.pdf to read back as
     * this same string.
     */
    static final String PDF = "%PDF-1.4 estado";

    private Correos() {}

    /** Stand-ins nuevos y un buzón: a1 y e2 (con PDF) del banco, t3 de una tienda, v4 del banco hace 400 días. */
    static void preparar() throws Exception {
        AuthorizationClient.olvidar();
        Servidor.arrancar();
        Gmail.vaciar();
        // a1 and e2 match RevisionTest's bank query and are recent, and t3 has another sender. v4
        // is 400 days old, so a normal check finds 2 messages and a reset to 500 days finds 3.
        Gmail.poner(mensaje("a1", "Banco <avisos@banco.pe>", "Consumo aprobado", 1, false));
        Gmail.poner(mensaje("e2", "estados@banco.pe", "Estado de cuenta", 2, true));
        Gmail.poner(mensaje("t3", "ofertas@tienda.com", "Oferta", 1, false));
        Gmail.poner(mensaje("v4", "avisos@banco.pe", "Consumo antiguo", 400, false));
    }

    /**
     * Laid out like a Gmail API message: the id doubles as threadId, the snippet and the
     * text/plain body are the subject, and a PDF part is added only when pdf is true.
     */
    static JSONObject mensaje(String id, String de, String asunto, int dias, boolean pdf) throws Exception {
        JSONArray partes = new JSONArray().put(new JSONObject().put("mimeType", "text/plain").put("filename", "")
            .put("body", new JSONObject().put("data", base64(asunto))));
        if (pdf) partes.put(new JSONObject().put("mimeType", "application/pdf").put("filename", "estado.pdf")
            .put("body", new JSONObject().put("data", base64(PDF))));
        // internalDate is epoch milliseconds as a string. The long literal keeps the product in
        // long: 400 days is 34,560,000,000 ms, which is past the int range.
        return new JSONObject().put("id", id).put("threadId", id).put("snippet", asunto)
            .put("internalDate", String.valueOf(System.currentTimeMillis() - dias * 86400000L))
            .put("payload", new JSONObject().put("mimeType", "multipart/mixed").put("parts", partes)
                .put("headers", new JSONArray().put(new JSONObject().put("name", "From").put("value", de))
                    .put(new JSONObject().put("name", "Subject").put("value", asunto))));
    }

    /**
     * URL-safe alphabet without line breaks, the base64url form that Gmail message bodies use.
     */
    private static String base64(String texto) {
        return Base64.encodeToString(texto.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** La cuenta responde la pantalla de consentimiento dejando marcados esos permisos (ninguno dado: todos). */
    static void conceder(String... marcados) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        AuthorizationClient cliente = Identity.getAuthorizationClient(c);
        cliente.authorize(AuthorizationRequest.builder().setRequestedScopes(Revisor.PERMISOS).build());
        // With no scopes passed, the result intent carries no PERMISOS list at all.
        cliente.getAuthorizationResultFromIntent(marcados.length == 0 ? new Intent()
            : new Intent().putStringArrayListExtra(AuthorizationClient.PERMISOS, new ArrayList<>(Arrays.asList(marcados))));
    }
}
