package app.soldalio.finanzas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Baja de Gmail los correos de los bancos a una carpeta local: cada correo
 * en su carpeta, con el mensaje entero y sus PDF adjuntos. Lo usan la
 * revisión diaria en segundo plano y el botón Revisar ahora.
 *
 * Pide dos permisos: Drive propio y Gmail de solo lectura.
 */
final class Revisor {

  static final String PREFS = "revision";
  // Drive propio + Gmail de solo lectura.
  static final String LEER_GMAIL = "https://www.googleapis.com/auth/gmail.readonly";
  static final List<Scope> PERMISOS = Arrays.asList(
    new Scope("https://www.googleapis.com/auth/drive.file"),
    new Scope(LEER_GMAIL)
  );

  // Tope de correos que se bajan por revisión.
  private static final int MAX_CORREOS = 3000;
  // Los PDF más grandes no se bajan.
  private static final long MAX_PDF = 15L * 1024 * 1024;
  private static final String GMAIL = "https://gmail.googleapis.com/gmail/v1/users/me/messages";

  private Revisor() {}

  /**
   * This creates the folder on every call, so callers can write at once.
   */
  static File carpeta(Context c) {
    File f = new File(c.getFilesDir(), "gmail");
    f.mkdirs();
    return f;
  }

  // ───── BAJAR ─────

  /** Baja los correos nuevos. Devuelve cuántos. */
  static int revisar(Context c) throws Exception {
    return revisar(c, null, null, null);
  }

  /**
   * Con desde y hasta (aaaa-mm-dd) busca solo en ese rango; si no, desde la
   * última revisión. Devuelve cuántos correos bajó.
   */
  static synchronized int revisar(Context c, String desde, String hasta, String consultaApp) throws Exception {
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String query = p.getString("consulta", null);
    // With no saved query this returns before asking for authorization.
    if (query == null) return 0; // sin consulta guardada no hay nada que revisar
    // La consulta que manda la app, si no está vacía ni es muy larga, reemplaza a la guardada.
    if (consultaApp != null && !consultaApp.trim().isEmpty() && consultaApp.length() < MAX_CORREOS) query = consultaApp;

    AuthorizationResult acceso = Tasks.await(
      Identity.getAuthorizationClient(c)
        .authorize(AuthorizationRequest.builder().setRequestedScopes(PERMISOS).build()),
      60, TimeUnit.SECONDS);
    // A resolution needs the user on screen, which the background cannot show, so it becomes the
    // "requiere_login" code.
    if (acceso.hasResolution()) {
      throw new IllegalStateException("requiere_login");
    }
    String token = acceso.getAccessToken();
    // Si el permiso de Gmail no fue otorgado, hay que volver a conectar.
    List<String> otorgados = acceso.getGrantedScopes();
    // A null or empty granted list is not read as Gmail missing.
    if (otorgados != null && !otorgados.isEmpty() && !otorgados.contains(LEER_GMAIL)) {
      throw new IllegalStateException("falta_gmail");
    }
    try {
      return revisarCon(c, p, query, token, desde, hasta);
    } catch (IllegalStateException e) {
      if ("falta_gmail".equals(e.getMessage())) {
        // Se descarta el token para que la próxima vez se pida otro.
        GoogleAuthUtil.clearToken(c, token);
      }
      throw e;
    }
  }

  private static int revisarCon(Context c, SharedPreferences p, String query, String token,
                                String desde, String hasta) throws Exception {
    boolean ventana = desde != null && hasta != null;
    long desdeMs = p.getLong("ultima", 0);
    String ventanaBusqueda = ventana
      ? " after:" + desde.replace('-', '/') + " before:" + hasta.replace('-', '/')
      : (desdeMs > 0
        ? " after:" + (desdeMs / 1000 - 3 * 86400) // margen de 3 días
        : " newer_than:" + p.getInt("desdeDias", 365) + "d"); // primera vez
    query = query + ventanaBusqueda;

    File raiz = carpeta(c);
    Set<String> vistos = leerVistos(raiz);
    // This is taken before listing, so mail arriving during the download falls inside the next
    // window.
    long inicio = System.currentTimeMillis();
    int nuevos = 0;
    String pagina = null;

    do {
      JSONObject res = pedir(token, GMAIL + "?maxResults=100&q="
        + Uri.encode(query) + (pagina == null ? "" : "&pageToken=" + Uri.encode(pagina)));
      JSONArray lista = res.optJSONArray("messages");
      for (int i = 0; lista != null && i < lista.length(); i++) {
        String id = lista.getJSONObject(i).getString("id");
        // En una búsqueda por fechas se vuelven a bajar también los ya vistos.
        if (vistos.contains(id) && !ventana) continue;
        // The rest of the page is left. pagina stays set, so "ultima" is not moved.
        if (nuevos >= MAX_CORREOS) break;
        bajar(token, id, raiz);
        vistos.add(id);
        nuevos++;
      }
      pagina = res.optString("nextPageToken", "");
      if (pagina.isEmpty()) pagina = null;
    } while (pagina != null && nuevos < MAX_CORREOS);

    // vistos.txt is written only here. If bajar throws, the ids saved this run are not recorded,
    // and the next run downloads them again, replacing their folders.
    guardarVistos(raiz, vistos);

    // "ultima" advances only after a complete non-window run that did not reach the cap.
    if (pagina == null && nuevos < MAX_CORREOS && !ventana) {
      p.edit().putLong("ultima", inicio).apply();
    }
    // Si quedaron correos sin bajar no se mueve "ultima": la próxima vuelta
    // los vuelve a buscar y se saltean los ya vistos.
    return nuevos;
  }

  private static void bajar(String token, String id, File raiz) throws Exception {
    // Se baja en una carpeta temporal y se renombra al terminar.
    File destino = new File(raiz, id);
    // The ".tmp" folder is hidden by pendientes, so a half-downloaded mail is never listed.
    // destino is deleted first because renameTo fails onto an existing non-empty folder.
    File temporal = new File(raiz, id + ".tmp");
    borrar(temporal);
    temporal.mkdirs();

    JSONObject msg = pedir(token, GMAIL + "/" + id + "?format=full");
    bajarAdjuntos(token, id, msg.optJSONObject("payload"), temporal);
    Files.write(new File(temporal, "mensaje.json").toPath(),
      msg.toString().getBytes(StandardCharsets.UTF_8));

    borrar(destino);
    if (!temporal.renameTo(destino)) {
      throw new IOException("No se pudo guardar el correo " + id);
    }
  }

  /** Recorre las partes del correo; los PDF se guardan, el resto solo se mira. */
  private static void bajarAdjuntos(String token, String id, JSONObject parte, File carpeta) throws Exception {
    if (parte == null) return;
    String nombre = parte.optString("filename", "");
    JSONObject cuerpo = parte.optJSONObject("body");

    if (nombre.toLowerCase().endsWith(".pdf") && cuerpo != null && cuerpo.has("attachmentId")
        && cuerpo.optLong("size") < MAX_PDF) {
      JSONObject adj = pedir(token, GMAIL + "/" + id + "/attachments/"
        + Uri.encode(cuerpo.getString("attachmentId")));
      byte[] datos = Base64.decode(adj.getString("data"), Base64.URL_SAFE | Base64.NO_WRAP);
      // Path and reserved characters become "_", so the file stays in its folder. Two parts with
      // the same name overwrite each other.
      Files.write(new File(carpeta, nombre.replaceAll("[\\\\/:*?\"<>|]", "_")).toPath(), datos);
    }

    JSONArray hijos = parte.optJSONArray("parts");
    for (int i = 0; hijos != null && i < hijos.length(); i++) {
      bajarAdjuntos(token, id, hijos.getJSONObject(i), carpeta);
    }
  }

  private static JSONObject pedir(String token, String url) throws Exception {
    // Ante un corte de conexión se insiste hasta tres veces, con pausas de 3 y 6 segundos.
    for (int intento = 1;; intento++) {
      try {
        return pedirUnaVez(token, url);
      } catch (UnknownHostException | SocketTimeoutException | ConnectException e) {
        if (intento == 3) throw new IOException("Sin conexión a internet: "
          + "no se pudo llegar a Gmail. Revisa tus datos móviles o el Wi-Fi y vuelve a "
          + "tocar «Revisar ahora».");
        Thread.sleep(3000L * intento);
      }
    }
  }

  private static JSONObject pedirUnaVez(String token, String url) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(20000);
    con.setReadTimeout(60000);
    con.setRequestProperty("Authorization", "Bearer " + token);
    try {
      int codigo = con.getResponseCode();
      // An expired or revoked token takes the same path as having no session.
      if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new IllegalStateException("requiere_login");
      }
      if (codigo == HttpURLConnection.HTTP_FORBIDDEN) {
        String cruda = con.getErrorStream() == null ? "" : leer(con.getErrorStream());
        if (cruda.contains("SCOPE_INSUFFICIENT") || cruda.contains("insufficientPermissions")) {
          // Falta el permiso de Gmail: hay que pedirlo otra vez.
          throw new IllegalStateException("falta_gmail");
        }
        if (cruda.contains("SERVICE_DISABLED") || cruda.contains("accessNotConfigured")) {
          throw new IOException("La API de Gmail está apagada en Google Cloud "
            + "(proyecto mis-formularios). Hay que activarla una vez.");
        }
        String motivo = "";
        try { motivo = new JSONObject(cruda).getJSONObject("error").optString("message", ""); } catch (Exception e) { /* sin cuerpo */ }
        throw new IOException("Gmail rechazó el acceso (403). " + motivo);
      }
      // 3xx is treated as an error too.
      if (codigo >= 300) {
        throw new IOException("Gmail respondió " + codigo);
      }
      return new JSONObject(leer(con.getInputStream()));
    } finally {
      con.disconnect();
    }
  }

  private static String leer(InputStream in) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    int l;
    while ((l = in.read(buf)) > 0) baos.write(buf, 0, l);
    return baos.toString("UTF-8");
  }

  // ───── la caja ─────

  /** Ids de los correos ya bajados, guardados en vistos.txt. */
  private static Set<String> leerVistos(File raiz) throws IOException {
    File marca = new File(raiz, "vistos.txt");
    Set<String> vistos = new HashSet<>();
    if (marca.exists()) {
      for (String id : Files.readAllLines(marca.toPath(), StandardCharsets.UTF_8)) {
        if (!id.isEmpty()) vistos.add(id);
      }
    }
    return vistos;
  }

  private static void guardarVistos(File raiz, Set<String> vistos) throws IOException {
    Files.write(new File(raiz, "vistos.txt").toPath(),
      String.join("\n", vistos).getBytes(StandardCharsets.UTF_8));
  }

  /** Los correos guardados con sus PDF, la última revisión y el resumen del fondo. */
  static JSONObject pendientes(Context c) throws Exception {
    JSONArray lista = new JSONArray();
    // This skips unfinished ".tmp" folders and plain files like vistos.txt.
    File[] carpetas = carpeta(c).listFiles(f -> f.isDirectory() && !f.getName().endsWith(".tmp"));
    for (int i = 0; carpetas != null && i < carpetas.length; i++) {
      JSONArray pdfs = new JSONArray();
      File[] archivos = carpetas[i].listFiles((dir, nombre) -> nombre.toLowerCase().endsWith(".pdf"));
      if (archivos != null) {
        for (File a : archivos) pdfs.put(a.getName());
      }
      lista.put(new JSONObject().put("id", carpetas[i].getName()).put("pdfs", pdfs));
    }
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return new JSONObject().put("lista", lista)
      .put("ultima", p.getLong("ultima", 0))
      // Resumen de la última corrida del fondo.
      .put("fondo", p.getString("fondo", null));
  }

  /**
   * Recursive. A missing file is ignored, and delete results are not checked.
   */
  static void borrar(File f) {
    File[] hijos = f.listFiles();
    if (hijos != null) for (File h : hijos) borrar(h);
    f.delete();
  }

  /** Muestra un aviso de Android. */
  static void avisar(Context c, String texto) {
    // Android 13 o más nuevo pide permiso para mostrar avisos; sin permiso no se avisa.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS)
           != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // Creating an existing channel again reuses the same id.
    nm.createNotificationChannel(new NotificationChannel(CANAL, "Revisión de tus bancos", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent entrar = PendingIntent.getActivity(c, 0,
      new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The fixed id makes each notice replace the previous one.
    nm.notify(7, new NotificationCompat.Builder(c, CANAL)
      .setSmallIcon(R.drawable.ic_aviso)
      .setContentTitle("Mis finanzas")
      .setContentText(texto)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
      .setContentIntent(entrar)
      .setAutoCancel(true)
      .build());
  }

  private static final String CANAL = "revision";
}
