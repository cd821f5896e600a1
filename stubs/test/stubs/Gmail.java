// Stand-in del servidor de la API de Gmail, con solo lo que llama Revisor y haciendo el trabajo: un
// buzón de mensajes en la forma de Gmail (los PDF con sus bytes en body.data, base64url), la lista con
// la búsqueda `q` de verdad y en páginas, cada mensaje con sus adjuntos aparte, y el token de portador
// que emitió el stand-in de Google sign-in (401 si no vale, 403 si le falta gmail.readonly).
package stubs;

import android.util.Base64;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gmail {
    static final String BASE = "/gmail/v1/users/me/messages";
    private static final String LEER = "https://www.googleapis.com/auth/gmail.readonly";
    private static final List<JSONObject> buzon = new CopyOnWriteArrayList<>();

    private Gmail() {}

    public static void vaciar() {
        buzon.clear();
    }

    public static void poner(JSONObject mensaje) {
        buzon.add(mensaje);
    }

    /** El buzón del inicio: un mensaje por archivo .json de la carpeta. */
    public static void leer(File carpeta) throws Exception {
        File[] archivos = carpeta.listFiles((d, n) -> n.endsWith(".json"));
        for (int i = 0; archivos != null && i < archivos.length; i++) {
            poner(new JSONObject(new String(Files.readAllBytes(archivos[i].toPath()), StandardCharsets.UTF_8)));
        }
    }

    static void atender(HttpExchange x) throws java.io.IOException {
        try {
            List<String> permisos = AuthorizationClient.permisosDe(Servidor.portador(x));
            if (permisos == null) {
                Servidor.json(x, 401, error(401, "Invalid Credentials", "authError"));
                return;
            }
            if (!permisos.contains(LEER)) {
                Servidor.json(x, 403, error(403, "Request had insufficient authentication scopes.", "insufficientPermissions"));
                return;
            }
            String[] ruta = x.getRequestURI().getPath().substring(BASE.length()).split("/");
            JSONObject mensaje = ruta.length > 1 ? buscar(ruta[1]) : null;
            if (ruta.length <= 1) {
                Servidor.json(x, 200, listar(Servidor.parametros(x.getRequestURI().getRawQuery())));
            } else if (mensaje == null) {
                Servidor.json(x, 404, error(404, "Requested entity was not found.", "notFound"));
            } else if (ruta.length == 2) {
                JSONObject copia = new JSONObject(mensaje.toString());
                partes(copia.optJSONObject("payload"), "0", (parte, id) -> {
                    JSONObject cuerpo = parte.getJSONObject("body");
                    byte[] datos = Base64.decode(cuerpo.getString("data"), Base64.URL_SAFE);
                    parte.put("body", new JSONObject().put("attachmentId", id).put("size", datos.length));
                });
                Servidor.json(x, 200, copia);
            } else {
                JSONObject[] hallado = new JSONObject[1];
                partes(mensaje.optJSONObject("payload"), "0", (parte, id) -> {
                    if (id.equals(ruta[3])) hallado[0] = parte.getJSONObject("body");
                });
                if (hallado[0] == null) Servidor.json(x, 404, error(404, "Requested entity was not found.", "notFound"));
                else Servidor.json(x, 200, new JSONObject().put("size",
                    Base64.decode(hallado[0].getString("data"), Base64.URL_SAFE).length).put("data", hallado[0].getString("data")));
            }
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    private static JSONObject error(int codigo, String mensaje, String motivo) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", codigo).put("message", mensaje)
            .put("errors", new JSONArray().put(new JSONObject().put("reason", motivo))));
    }

    private static JSONObject buscar(String id) throws Exception {
        for (JSONObject m : buzon) if (m.optString("id").equals(id)) return m;
        return null;
    }

    interface Adjunto {
        void con(JSONObject parte, String id) throws Exception;
    }

    /** Cada parte con nombre de archivo (un adjunto), con un id que sale de su lugar en el mensaje. */
    private static void partes(JSONObject parte, String lugar, Adjunto hacer) throws Exception {
        if (parte == null) return;
        JSONObject cuerpo = parte.optJSONObject("body");
        // Attachment ids come from the part's position, for example "adj0.1" for the second child
        // of the payload; Gmail's attachment ids are opaque strings.
        if (!parte.optString("filename").isEmpty() && cuerpo != null && cuerpo.has("data")) hacer.con(parte, "adj" + lugar);
        JSONArray hijas = parte.optJSONArray("parts");
        for (int i = 0; hijas != null && i < hijas.length(); i++) partes(hijas.getJSONObject(i), lugar + "." + i, hacer);
    }

    private static JSONObject listar(Map<String, String> q) throws Exception {
        List<JSONObject> hallados = new ArrayList<>();
        for (JSONObject m : buzon) if (coincide(m, q.getOrDefault("q", ""))) hallados.add(m);
        hallados.sort((a, b) -> Long.compare(b.optLong("internalDate"), a.optLong("internalDate")));
        int desde = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int hasta = Math.min(hallados.size(), desde + Integer.parseInt(q.getOrDefault("maxResults", "100")));
        JSONArray lista = new JSONArray();
        for (int i = desde; i < hasta; i++) {
            lista.put(new JSONObject().put("id", hallados.get(i).getString("id")).put("threadId", hallados.get(i).optString("threadId")));
        }
        // Counts only this page, whereas Gmail's resultSizeEstimate estimates all matches.
        JSONObject salida = new JSONObject().put("resultSizeEstimate", lista.length());
        if (lista.length() > 0) salida.put("messages", lista);
        // The token is the plain index of the next match, parsed back as a number above; Gmail's
        // page tokens are opaque.
        if (hasta < hallados.size()) salida.put("nextPageToken", String.valueOf(hasta));
        return salida;
    }

    private static String encabezado(JSONObject m, String nombre) {
        JSONArray encabezados = m.optJSONObject("payload").optJSONArray("headers");
        for (int i = 0; encabezados != null && i < encabezados.length(); i++) {
            JSONObject e = encabezados.optJSONObject(i);
            if (nombre.equalsIgnoreCase(e.optString("name"))) return e.optString("value").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /** Los términos de Gmail que usa la app: from:, after:, before:, newer_than: y palabras sueltas. */
    static boolean coincide(JSONObject m, String q) throws Exception {
        long fecha = m.optLong("internalDate");
        Matcher termino = Pattern.compile("(\\w+):\\(([^)]*)\\)|(\\w+):(\\S+)|(\\S+)").matcher(q.toLowerCase(Locale.ROOT));
        while (termino.find()) {
            String clave = termino.group(1) != null ? termino.group(1) : termino.group(3);
            String valor = termino.group(2) != null ? termino.group(2) : termino.group(4);
            boolean vale;
            if ("from".equals(clave)) {
                vale = false;
                for (String quien : valor.split("\\s+or\\s+")) vale |= encabezado(m, "From").contains(quien.trim());
            } else if ("after".equals(clave) || "before".equals(clave)) {
                // Dates are read in the JVM's default time zone, while Gmail reads after: and
                // before: dates as midnight Pacific time.
                long limite = valor.contains("/") ? new SimpleDateFormat("yyyy/MM/dd").parse(valor).getTime()
                    : Long.parseLong(valor) * 1000;
                vale = "after".equals(clave) ? fecha >= limite : fecha < limite;
            } else if ("newer_than".equals(clave)) {
                // Only days are handled: "2m" is left as is and fails to parse, while Gmail also
                // accepts m and y.
                vale = fecha > System.currentTimeMillis() - Long.parseLong(valor.replace("d", "")) * 86400000L;
            } else {
                String palabra = termino.group(5) != null ? termino.group(5) : clave + ":" + valor;
                // Loose words match as substrings of From or Subject only; Gmail matches whole
                // words and also searches the body.
                vale = encabezado(m, "From").contains(palabra) || encabezado(m, "Subject").contains(palabra);
            }
            if (!vale) return false;
        }
        return true;
    }
}
