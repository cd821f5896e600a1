/*
 * Checks the daily mail review end to end from the web side. Web sends Revision plugin calls the
 * way the page would, and WorkManager holds the unique work "revision-diaria". RevisionWorker runs
 * either through the WorkManager test driver or directly at a chosen attempt count. Every test
 * starts from arrancar, which resets the prepared mail and the recorded web views, launches
 * MainActivity and installs a test WorkManager before any call. Results are read back as WorkInfo,
 * as notifications in the shadow NotificationManager, and as bridge answers.
 */
package app.soldalio.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.auth.api.identity.AuthorizationClient;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Gmail;
import stubs.VistaWeb;

@RunWith(RobolectricTestRunner.class)
public class RevisionWorkerTest {
    private Web web;
    private Context contexto;

    @Before
    public void arrancar() throws Exception {
        Correos.preparar();
        // Emptied so that a Fondo view found later in a test was created during that test.
        VistaWeb.vistas.clear();
        web = new Web();
        contexto = web.actividad.getApplicationContext();
        // Installed after new Web(), so it replaces the WorkManager the startup provider gave.
        // PRESERVE_EXECUTORS keeps real background executors, which is why results are waited for
        // with Web.esperar rather than read at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(contexto, new Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // Granted up front so notification checks see what gets posted; ramasDeLaCorrida and
        // pedirAvisosPreguntaPorElPermiso deny it where they need to.
        shadowOf(web.actividad.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private WorkInfo trabajo() throws Exception {
        // Replaced or cancelled entries stay listed under the name, so the last entry is taken as
        // the current one; an empty list throws here.
        List<WorkInfo> lista = WorkManager.getInstance(contexto).getWorkInfosForUniqueWork("revision-diaria").get();
        return lista.get(lista.size() - 1);
    }

    private List<Notification> avisos() {
        return shadowOf(contexto.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String texto(Notification aviso) {
        return aviso.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Una corrida en un hilo de fondo, como la da WorkManager, en ese intento. */
    private ListenableWorker.Result correr(int intento) throws Exception {
        // Lets a test pick the attempt: with the same failure, attempt 1 gives retry and attempt 3
        // gives success in ramasDeLaCorrida, without waiting for real retries.
        RevisionWorker trabajador = TestListenableWorkerBuilder.from(contexto, RevisionWorker.class).setRunAttemptCount(intento).build();
        // doWork runs on a common-pool thread, not on the test's main thread, and get() blocks
        // until it returns.
        return CompletableFuture.supplyAsync(trabajador::doWork).get();
    }

    @Test
    public void programarEncolaALaHoraYApagarLoCancela() throws Exception {
        Calendar hora = Calendar.getInstance();
        // Two hours ahead keeps the time in the future; past 22:00 it falls after midnight,
        // Calendar.add moves the day, and the expected delay stays positive. At 10:37, hora is 12
        // and the delay should be about 1 h 23 min.
        hora.add(Calendar.HOUR_OF_DAY, 2);
        web.pedir("Revision", "programar", "{\"consulta\":\"banco\",\"hora\":" + hora.get(Calendar.HOUR_OF_DAY) + ",\"minuto\":0}");
        WorkInfo primero = trabajo();
        assertEquals(WorkInfo.State.ENQUEUED, primero.getState());
        hora.set(Calendar.MINUTE, 0);
        hora.set(Calendar.SECOND, 0);
        long esperado = hora.getTimeInMillis() - System.currentTimeMillis();
        // One minute of slack absorbs the time that passes between scheduling and computing
        // esperado.
        assertTrue(Math.abs(primero.getInitialDelayMillis() - esperado) < 60000);

        web.pedir("Revision", "programar", "{\"consulta\":\"banco\",\"hora\":" + hora.get(Calendar.HOUR_OF_DAY) + ",\"minuto\":0}");
        // Scheduling the same time twice keeps the queued work; only a changed time replaces it,
        // as the two id checks show.
        assertEquals(primero.getId(), trabajo().getId());
        web.pedir("Revision", "programar", "{\"consulta\":\"banco\",\"hora\":" + hora.get(Calendar.HOUR_OF_DAY) + ",\"minuto\":30}");
        assertNotEquals(primero.getId(), trabajo().getId());

        web.pedir("Revision", "apagar", "{}");
        assertEquals(WorkInfo.State.CANCELLED, trabajo().getState());
        assertFalse(contexto.getSharedPreferences(Revisor.PREFS, Context.MODE_PRIVATE).contains("consulta"));
        assertFalse(contexto.getSharedPreferences(Revisor.PREFS, Context.MODE_PRIVATE).contains("programada"));
    }

    @Test
    public void laCorridaDiariaBajaProcesaYAvisa() throws Exception {
        web.pedir("Revision", "programar", "{\"consulta\":\"from:banco.pe\",\"hora\":7}");
        Correos.conceder();
        // Pausing takes the app out of view, the case in which the run hands work to the Fondo
        // page; in ramasDeLaCorrida the app stays visible and Fondo doesn't run.
        web.control.pause();
        WorkInfo diaria = trabajo();
        // The test driver releases the delay and the constraints now, so the run doesn't wait
        // until 7:00.
        WorkManagerTestInitHelper.getTestDriver(contexto).setInitialDelayMet(diaria.getId());
        WorkManagerTestInitHelper.getTestDriver(contexto).setAllConstraintsMet(diaria.getId());

        // La página de Fondo, que aquí no corre, hace lo suyo por la interfaz que Fondo le dio.
        Fondo.Puente puente = (Fondo.Puente) shadowOf(Web.esperar(() -> VistaWeb.vistas.get("Fondo"))).getJavascriptInterface("Fondo");
        // Expects the two pending entries the page would process.
        assertEquals(2, new org.json.JSONObject(puente.pendientes()).getJSONArray("lista").length());
        puente.marcar("[\"a1\"]");
        // These counts, 1 movement and 1 PDF waiting, are what the expected summary below spells
        // out.
        puente.fin("{\"movs\":1,\"esperando\":1,\"errores\":[]}");
        // Waits up to 10 s, since the run finishes on WorkManager's executor after fin.
        Notification aviso = Web.esperar(() -> avisos().isEmpty() ? null : avisos().get(0));
        String resumen = "Tus finanzas están al día: 1 movimiento. 1 PDF espera tu DNI o tu clave de Claude.";
        assertEquals(resumen, texto(aviso));
        assertEquals(R.drawable.ic_aviso, aviso.getSmallIcon().getResId());
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        // The same summary is also kept for the page, which reads it back under fondo through
        // pendientes.
        assertTrue(web.pedir("Revision", "pendientes", "{}").getString("fondo").contains(resumen));
    }

    @Test
    public void ramasDeLaCorrida() throws Exception {
        web.pedir("Revision", "programar", "{\"consulta\":\"from:banco.pe\",\"hora\":7}");
        // Sin sesión de Google: aviso para volver a conectar, sin reintento.
        assertEquals(ListenableWorker.Result.success(), correr(0));
        assertTrue(texto(avisos().get(0)).contains("vuelve a conectar Google"));

        // Otra falla: reintenta, y desde el tercer intento termina.
        AuthorizationClient.registrada = false;
        // With registrada false, the sign-in stub fails authorize with code 10, a different
        // failure from the missing session above.
        assertEquals(ListenableWorker.Result.retry(), correr(1));
        assertEquals(ListenableWorker.Result.success(), correr(3));

        // Sin correos guardados no hay aviso; con la app a la vista Fondo no corre y se avisa de los nuevos.
        AuthorizationClient.registrada = true;
        Correos.conceder();
        Gmail.vaciar();
        // Clears earlier notifications so that avisos() shows only what this run posts.
        contexto.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(ListenableWorker.Result.success(), correr(0));
        assertTrue(avisos().isEmpty());
        Correos.preparar();
        Correos.conceder();
        // Unlike laCorridaDiariaBajaProcesaYAvisa, the activity isn't paused here, so the app
        // counts as visible.
        assertTrue(Fondo.appVisible);
        assertEquals(ListenableWorker.Result.success(), correr(0));
        assertEquals("Llegaron 2 correos de tus bancos. Toca para actualizar tus cuentas.", texto(avisos().get(0)));

        // Sin permiso de avisos, avisar no muestra nada.
        shadowOf(web.actividad.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        contexto.getSystemService(NotificationManager.class).cancelAll();
        // Called directly, without a run, so that only the permission check is exercised.
        Revisor.avisar(contexto, "hola");
        assertTrue(avisos().isEmpty());
    }

    @Test
    public void permitirSegundoPlanoAbreElPedidoDeAndroid() throws Exception {
        // Without the exemption the call answers false and, because pedir is true, starts
        // Android's request screen.
        assertFalse(web.pedir("Revision", "permitirSegundoPlano", "{\"pedir\":true}").getBoolean("permitido"));
        Intent pedido = shadowOf(web.actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.getAction());
        assertEquals("package:app.soldalio.finanzas", pedido.getDataString());

        // Marks the exemption the way Android would after the user accepts.
        shadowOf(contexto.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("app.soldalio.finanzas", true);
        assertTrue(web.pedir("Revision", "permitirSegundoPlano", "{\"pedir\":true}").getBoolean("permitido"));
    }

    @Test
    public void pedirAvisosPreguntaPorElPermiso() throws Exception {
        // Denied first so the plugin has to ask. Granting changes the shared application, so the
        // false case must come before the true one, or the second call would find the permission
        // already held.
        shadowOf(web.actividad.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        for (boolean concedido : new boolean[] {false, true}) {
            // A fresh Web per answer gives a new activity, whose last requested permission is this
            // call's.
            Web app = new Web();
            String id = app.llamar("Revision", "pedirAvisos", "{}");
            app.responderPermiso(concedido);
            // Reads the raw bridge answer, waiting at most 5 s.
            assertEquals(concedido, app.respuesta(id, 5000).getJSONObject("data").getBoolean("permitido"));
        }
    }
}
