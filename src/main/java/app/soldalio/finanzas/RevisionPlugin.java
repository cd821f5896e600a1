/*
 * Exposes to the web layer a Capacitor plugin that schedules, runs and resets the Gmail check done
 * by Revisor, and reports what that check left on disk. programar stores the query and the
 * first-run window in the "revision" preferences, then enqueues a daily RevisionWorker under one
 * unique work name, which apagar cancels. revisarAhora and buscar run Revisor.revisar on their own
 * threads, and reiniciar clears its state under the same Revisor.class lock that revisar holds.
 * The remaining methods list or delete downloaded mail folders and ask Android for the battery and
 * notification exemptions.
 */
package app.soldalio.finanzas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

@CapacitorPlugin(
  name = "Revision",
  // El permiso para mostrar avisos solo existe en Android 13 o más nuevo.
  permissions = @Permission(alias = "avisos", strings = "android.permission.POST_NOTIFICATIONS")
)
public class RevisionPlugin extends Plugin {

  /**
   * Unique work name shared by programar and apagar, so at most one periodic chain exists under
   * it.
   */
  private static final String TRABAJO = "revision-diaria";

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(Revisor.PREFS, Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void programar(PluginCall call) {
    String consulta = call.getString("consulta");
    int hora = call.getInt("hora", 7);
    int minuto = call.getInt("minuto", 0);

    prefs().edit()
      .putString("consulta", consulta)
      // Primera revisión: por defecto mira el último año.
      .putInt("desdeDias", call.getInt("desdeDias", 365))
      .apply();

    // Solo se vuelve a programar cuando cambia la hora.
    String horaActual = hora + ":" + minuto;
    // "programada" holds the last scheduled time as "hora:minuto", for example "7:0". If it
    // matches, KEEP leaves the running chain and its original delay untouched; otherwise
    // CANCEL_AND_REENQUEUE replaces the chain.
    boolean yaProgramada = horaActual.equals(prefs().getString("programada", ""));

    Calendar ahora = Calendar.getInstance();
    Calendar primera = (Calendar) ahora.clone();
    primera.set(Calendar.HOUR_OF_DAY, hora);
    primera.set(Calendar.MINUTE, minuto);
    primera.set(Calendar.SECOND, 0);
    // A time equal to or before now moves to tomorrow. Example: at 09:30 with hora 7 and minuto 0,
    // today's 07:00:00 is not after now, so the first run is tomorrow at 07:00, a delay of about
    // 21.5 hours.
    if (!primera.after(ahora)) primera.add(Calendar.DAY_OF_MONTH, 1);

    // Only the first run is aligned by the delay. Later runs follow the 24-hour period and wait
    // for a connected network.
    PeriodicWorkRequest pedido = new PeriodicWorkRequest.Builder(
        RevisionWorker.class, 24, TimeUnit.HOURS)
      .setInitialDelay(primera.getTimeInMillis() - ahora.getTimeInMillis(), TimeUnit.MILLISECONDS)
      .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      // Si falla, reintenta a los 15 minutos y después cada vez más tarde.
      .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
      .build();

    WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
      TRABAJO,
      yaProgramada ? ExistingPeriodicWorkPolicy.KEEP : ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
      pedido);

    // Written even when KEEP was chosen, so the stored value always reflects the last requested
    // time.
    prefs().edit().putString("programada", horaActual).apply();
    call.resolve();
  }

  @PluginMethod
  public void apagar(PluginCall call) {
    WorkManager.getInstance(getContext()).cancelUniqueWork(TRABAJO);
    // Without "consulta", Revisor.revisar returns 0 immediately. "ultima" and "desdeDias" are
    // kept.
    prefs().edit().remove("consulta").remove("programada").apply();
    call.resolve();
  }

  /** Olvida la última revisión y los correos vistos: la próxima revisión empieza desde cero. */
  @PluginMethod
  public void reiniciar(PluginCall call) {
    // Without "ultima", the next search uses newer_than with desdeDias. Deleting vistos.txt lets
    // every id be downloaded again. It waits off the calling thread for a running Revisor.revisar,
    // which would otherwise write both back when it ends.
    new Thread(() -> {
      synchronized (Revisor.class) {
        prefs().edit().remove("ultima").putInt("desdeDias", call.getInt("desdeDias", 365)).apply();
        new File(Revisor.carpeta(getContext()), "vistos.txt").delete();
      }
      call.resolve();
    }).start();
  }

  @PluginMethod
  public void revisarAhora(PluginCall call) {
    new Thread(() -> {
      try {
        JSObject ok = new JSObject();
        // IllegalStateException messages such as "requiere_login" or "falta_gmail" reach JS
        // unchanged. Other failures fall back to the generic text when they carry no message.
        ok.put("nuevos", Revisor.revisar(getContext(), null, null, call.getString("consulta")));
        call.resolve(ok);
      } catch (IllegalStateException e) {
        call.reject(e.getMessage());
      } catch (Exception e) {
        String msg = e.getMessage();
        call.reject(msg == null ? "No se pudo revisar Gmail." : msg, e);
      }
    }).start();
  }

  /** Misma revisión, pero acotada por fechas. */
  @PluginMethod
  public void buscar(PluginCall call) {
    String desde = call.getString("desde", "");
    String hasta = call.getString("antesDe", "");
    // Only the digit shape is checked, not whether the month or day exists. Revisor turns the
    // dashes into slashes for after: and before:.
    if (!desde.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
        || !hasta.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
      call.reject("Fechas no válidas.");
      return;
    }
    new Thread(() -> {
      try {
        JSObject ok = new JSObject();
        ok.put("nuevos", Revisor.revisar(getContext(), desde, hasta, call.getString("consulta")));
        call.resolve(ok);
      } catch (IllegalStateException e) {
        call.reject(e.getMessage());
      } catch (Exception e) {
        String msg = e.getMessage();
        call.reject(msg == null ? "No se pudo revisar Gmail." : msg, e);
      }
    }).start();
  }

  @PluginMethod
  public void pendientes(PluginCall call) {
    try {
      JSObject ok = JSObject.fromJSONObject(Revisor.pendientes(getContext()));
      if (Fondo.ocupado) ok.put("lista", new JSArray()); // mientras el fondo trabaja, la lista va vacía
      call.resolve(ok);
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  /** Dice si la app está libre de la optimización de batería y, si se pide, abre el pedido de Android. */
  @PluginMethod
  public void permitirSegundoPlano(PluginCall call) {
    PowerManager pm = getContext().getSystemService(PowerManager.class);
    JSObject ok = new JSObject();
    boolean permitido = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    ok.put("permitido", permitido);
    // The settings request opens only when the app is not already exempt and pedir is true. The
    // result still reports the state from before the user answers.
    if (!permitido && call.getBoolean("pedir", false)) {
      getActivity().startActivity(new Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getContext().getPackageName())));
    }
    call.resolve(ok);
  }

  /** El aviso de cuentas listas llega por notificación; hace falta permiso de avisos. */
  @PluginMethod
  public void pedirAvisos(PluginCall call) {
    // Below Android 13 notifications need no runtime permission, so it reports permitido without
    // asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("avisos") != PermissionState.GRANTED) {
      requestPermissionForAlias("avisos", call, "alResponder");
      return;
    }
    JSObject ok = new JSObject();
    ok.put("permitido", true);
    call.resolve(ok);
  }

  /**
   * Capacitor calls this with the saved call once the user answers the permission dialog.
   */
  @PermissionCallback
  private void alResponder(PluginCall call) {
    JSObject ok = new JSObject();
    ok.put("permitido",
      getPermissionState("avisos") == PermissionState.GRANTED);
    call.resolve(ok);
  }

  @PluginMethod
  public void marcar(PluginCall call) {
    try {
      JSONArray ids = call.getArray("ids");
      File base = Revisor.carpeta(getContext());
      // A missing "ids" array resolves without deleting anything.
      for (int i = 0; ids != null && i < ids.length(); i++) {
        File correo = new File(base, ids.getString(i));
        // Each id is joined to the mail folder and canonicalized. One that resolves outside it,
        // such as "../x", is skipped instead of deleted.
        if (!dentroDe(base, correo)) continue;
        Revisor.borrar(correo);
      }
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  private static boolean dentroDe(File base, File f) throws IOException {
    // The trailing separator keeps a sibling such as "gmail2" from matching. It also excludes the
    // folder itself, so an id of "" or "." is skipped.
    String raiz = base.getCanonicalPath() + File.separator;
    return f.getCanonicalPath().startsWith(raiz);
  }
}
