package app.soldalio.finanzas;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Revisión diaria en segundo plano: baja los correos nuevos de los bancos,
 * procesa lo pendiente y avisa por notificación cuando hay novedades.
 */
public class RevisionWorker extends Worker {

  public RevisionWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  // Tiempo máximo de trabajo por corrida, con margen.
  private static final long LIMITE_MS = 9 * 60 * 1000L;

  @Override
  public Result doWork() {
    Context contexto = getApplicationContext();
    long empezo = System.currentTimeMillis();
    int nuevos;
    try {
      nuevos = Revisor.revisar(contexto);
    } catch (IllegalStateException e) {
      // Sin sesión de Google: reintentar no sirve, hay que volver a conectar.
      Revisor.avisar(contexto,
        "No pude revisar tus correos: abre Mis finanzas y vuelve a conectar Google en Ajustes.");
      // Success ends this run without retries; the daily schedule continues.
      return Result.success();
    } catch (Exception e) {
      // Puede ser un problema pasajero de conexión: hasta tres intentos.
      if (getRunAttemptCount() < 3) return Result.retry();
      return Result.success();
    }

    try {
      // With no stored mail there is nothing to process and no notice is shown.
      if (Revisor.pendientes(contexto).getJSONArray("lista").length() == 0) return Result.success();
      // Fondo gets what is left of the budget. Example: revisar took 2 min, so 420000 ms remain.
      // The value is negative if revisar ran past nine minutes.
      JSONObject info = Fondo.procesar(contexto, LIMITE_MS - (System.currentTimeMillis() - empezo));
      if (info == null) {
        // Sin resultado del fondo: solo se avisa de los correos nuevos.
        if (nuevos > 0) Revisor.avisar(contexto,
          (nuevos == 1 ? "Llegó 1 correo" : "Llegaron " + nuevos + " correos")
          + " de tus bancos. Toca para actualizar tus cuentas.");
        return Result.success();
      }

      String resumen = resumen(info);
      // The summary is stored before notifying so pendientes returns it under "fondo".
      contexto.getSharedPreferences(Revisor.PREFS, Context.MODE_PRIVATE).edit()
        .putString("fondo", new JSONObject().put("cuando", System.currentTimeMillis()).put("texto", resumen).toString())
        .apply();
      // El aviso solo cuando hay novedades o errores que atender.
      boolean hayQueAvisar = info.optInt("movs") + info.optInt("estados") + info.optInt("esperando") > 0
        || info.optJSONArray("errores") != null && info.getJSONArray("errores").length() > 0;
      if (hayQueAvisar) Revisor.avisar(contexto, resumen);
    } catch (Exception e) {
      // Los correos ya quedaron guardados: no se reintenta.
      if (nuevos > 0) Revisor.avisar(contexto,
        "Llegaron correos de tus bancos. Toca para actualizar tus cuentas.");
    }
    return Result.success();
  }

  /** Renglón para el aviso y para la app. */
  static String resumen(JSONObject info) throws Exception {
    StringBuilder sb = new StringBuilder("Tus finanzas están al día: ");
    int movs = info.optInt("movs"), estados = info.optInt("estados"), esperando = info.optInt("esperando");
    sb.append(movs == 1 ? "1 movimiento" : movs + " movimientos");
    if (estados > 0) sb.append(estados == 1 ? ", 1 estado de cuenta" : ", " + estados + " estados de cuenta");
    sb.append('.');
    if (esperando > 0) sb.append(esperando == 1 ? " 1 PDF espera tu DNI o tu clave de Claude."
      : " " + esperando + " PDF esperan tu DNI o tu clave de Claude.");
    JSONArray errores = info.optJSONArray("errores");
    if (errores != null && errores.length() > 0) sb.append(' ').append(errores.getString(0));
    return sb.toString();
  }
}
