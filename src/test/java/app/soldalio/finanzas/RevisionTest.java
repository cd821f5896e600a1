/*
 * Tests the Revision plugin, which downloads Gmail messages into files/gmail. Each test builds the
 * four-message mailbox with Correos, opens the app and schedules the review with BANCO.
 * revisarAhora returns a count in "nuevos". It saves each message as a folder with mensaje.json
 * and attachments, lists ids in vistos.txt and keeps the time of the last run in the "ultima"
 * preference. buscar, reiniciar, pendientes and marcar are checked against that state.
 */
package app.soldalio.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Servidor;

@RunWith(RobolectricTestRunner.class)
public class RevisionTest {
    /**
     * The sender filter picks a1, e2 and v4 and leaves out t3. hora is the scheduled check time.
     */
    private static final String BANCO = "{\"consulta\":\"from:(avisos@banco.pe OR estados@banco.pe)\",\"hora\":7}";
    private Web web;
    private File gmail;

    @Before
    public void arrancar() throws Exception {
        Correos.preparar();
        web = new Web();
        gmail = new File(web.actividad.getFilesDir(), "gmail");
        // The tests below call revisarAhora with "{}" and still get the bank messages, so this
        // stored query is what it searches.
        web.pedir("Revision", "programar", BANCO);
    }

    private SharedPreferences prefs() {
        return web.actividad.getSharedPreferences(Revisor.PREFS, Context.MODE_PRIVATE);
    }

    private int nuevos(String metodo, String opciones) throws Exception {
        return web.pedir("Revision", metodo, opciones).getInt("nuevos");
    }

    @Test
    public void revisarAhoraBajaLosCorreosNuevosUnaVez() throws Exception {
        Correos.conceder();
        // 2 and not 3, because the 400-day-old v4 falls outside the default range.
        assertEquals(2, nuevos("revisarAhora", "{}"));
        assertTrue(new File(gmail, "a1/mensaje.json").isFile());
        assertEquals(Correos.PDF, new String(Files.readAllBytes(new File(gmail, "e2/estado.pdf").toPath()), StandardCharsets.UTF_8));
        assertEquals("e2", new JSONObject(new String(Files.readAllBytes(new File(gmail, "e2/mensaje.json").toPath()),
            StandardCharsets.UTF_8)).getString("id"));
        assertTrue(Files.readAllLines(new File(gmail, "vistos.txt").toPath()).contains("a1"));
        long ultima = prefs().getLong("ultima", 0);
        assertTrue(ultima > 0);

        // A second run finds nothing new, since a1 and e2 are already in vistos.txt. A different
        // query finds only t3.
        assertEquals(0, nuevos("revisarAhora", "{}"));
        assertEquals(1, nuevos("revisarAhora", "{\"consulta\":\"from:tienda.com\"}"));
        assertTrue(new File(gmail, "t3").isDirectory());
    }

    @Test
    public void revisarAhoraSinPermisosOSinConexion() throws Exception {
        assertEquals("requiere_login", web.pedir("Revision", "revisarAhora", "{}").getString("error"));
        // Granting only the first scope is not enough: Gmail access is missing, so the call fails
        // with falta_gmail.
        Correos.conceder(Revisor.PERMISOS.get(0).getScopeUri());
        assertEquals("falta_gmail", web.pedir("Revision", "revisarAhora", "{}").getString("error"));

        // preparar resets the grant, so conceder is needed again before the server is stopped.
        Correos.preparar();
        Correos.conceder();
        Servidor.parar();
        assertTrue(web.pedir("Revision", "revisarAhora", "{}").getString("error").startsWith("Sin conexión a internet"));
    }

    @Test
    public void buscarBajaDeNuevoSoloLaVentanaSinMoverLaUltima() throws Exception {
        Correos.conceder();
        nuevos("revisarAhora", "{}");
        long ultima = prefs().getLong("ultima", 0);
        Revisor.borrar(new File(gmail, "a1"));
        java.text.SimpleDateFormat dia = new java.text.SimpleDateFormat("yyyy-MM-dd");
        long ahora = System.currentTimeMillis();
        // The window runs from 10 days ago to tomorrow. It holds a1 (1 day old) and e2 (2 days
        // old) but not v4 (400 days old).
        String ventana = "{\"desde\":\"" + dia.format(ahora - 10 * 86400000L) + "\",\"antesDe\":\"" + dia.format(ahora + 86400000L) + "\"}";
        // buscar fetches a1 again although it is in vistos.txt, and it leaves ultima unchanged.
        assertEquals(2, nuevos("buscar", ventana));
        assertTrue(new File(gmail, "a1/mensaje.json").isFile());
        assertEquals(ultima, prefs().getLong("ultima", 0));

        // Giving only desde is rejected with this exact text.
        assertEquals("Fechas no válidas.", web.pedir("Revision", "buscar", "{\"desde\":\"2026-01-01\"}").getString("error"));
    }

    @Test
    public void reiniciarVuelveABajarTodoDesdeLosDiasPedidos() throws Exception {
        Correos.conceder();
        nuevos("revisarAhora", "{}");
        // The reset zeroes ultima and deletes vistos.txt. The next run then reaches back 500 days,
        // which takes in v4: 3 messages.
        web.pedir("Revision", "reiniciar", "{\"desdeDias\":500}");
        assertEquals(0, prefs().getLong("ultima", 0));
        assertFalse(new File(gmail, "vistos.txt").exists());
        assertEquals(3, nuevos("revisarAhora", "{}"));
    }

    @Test
    public void pendientesListaLosCorreosGuardadosMenosLosAMedias() throws Exception {
        Correos.conceder();
        nuevos("revisarAhora", "{}");
        // A folder ending in ".tmp" is treated as half-written and must not be listed.
        new File(gmail, "x9.tmp").mkdirs();
        // apply writes in the background, but the preference is visible in memory right away.
        prefs().edit().putString("fondo", "{\"texto\":\"listo\"}").apply();
        JSONObject estado = web.pedir("Revision", "pendientes", "{}");
        JSONArray lista = estado.getJSONArray("lista");
        assertEquals(2, lista.length());
        for (int i = 0; i < lista.length(); i++) {
            JSONObject correo = lista.getJSONObject(i);
            // pdfs lists each message's PDF file names: ["estado.pdf"] for e2 and [] for a1.
            assertEquals("e2".equals(correo.getString("id")) ? "[\"estado.pdf\"]" : "[]", correo.getJSONArray("pdfs").toString());
        }
        assertEquals(prefs().getLong("ultima", 0), estado.getLong("ultima"));
        assertEquals("{\"texto\":\"listo\"}", estado.getString("fondo"));

        // While Fondo.ocupado is set, pendientes returns an empty list. The finally block resets
        // the static flag so later tests are unaffected.
        Fondo.ocupado = true;
        try {
            assertEquals(0, web.pedir("Revision", "pendientes", "{}").getJSONArray("lista").length());
        } finally {
            Fondo.ocupado = false;
        }
    }

    @Test
    public void marcarBorraSoloCorreosDeLaCarpeta() throws Exception {
        Correos.conceder();
        nuevos("revisarAhora", "{}");
        File afuera = new File(web.actividad.getFilesDir(), "x"), hermana = new File(web.actividad.getFilesDir(), "gmail2");
        afuera.mkdirs();
        hermana.mkdirs();
        // Only a1 is deleted. "../x", the empty id and "../gmail2" all leave x, the sibling gmail2
        // and gmail itself in place.
        web.pedir("Revision", "marcar", "{\"ids\":[\"a1\",\"../x\",\"\",\"../gmail2\"]}");
        assertFalse(new File(gmail, "a1").exists());
        assertTrue(new File(gmail, "e2/estado.pdf").exists());
        assertTrue(afuera.isDirectory() && hermana.isDirectory() && gmail.isDirectory());
    }
}
