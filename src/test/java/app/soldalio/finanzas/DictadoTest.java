/*
 * Tests the Dictado plugin's two modes. Continuous listening (escuchar, detener, cancelar) uses
 * SpeechRecognizer and reports text as "parcial" events and failures as "error" events. One-shot
 * dictation (dictar) goes through the system RecognizerIntent screen and returns the text and a
 * saved copy of the audio. Both listeners are registered before each test. Every later event
 * arrives under the listener's callback id, so evento reads the next one through respuesta.
 */
package app.soldalio.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class DictadoTest {
    private Web web;
    private String parcial, error;

    @Before
    public void arrancar() throws Exception {
        web = new Web();
        // addListener ids are reused: each call to respuesta with the same id yields that
        // listener's next event.
        parcial = web.llamar("Dictado", "addListener", "{\"eventName\":\"parcial\"}");
        error = web.llamar("Dictado", "addListener", "{\"eventName\":\"error\"}");
    }

    /** El equipo con micrófono permitido y un servicio de reconocimiento de voz. */
    private ShadowSpeechRecognizer escuchar() throws Exception {
        // escuchar needs both the microphone permission and a resolvable RecognitionService.
        // Without the ResolveInfo, the first test shows it fails with "no tiene reconocimiento de
        // voz".
        shadowOf(web.actividad.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo servicio = new ResolveInfo();
        servicio.serviceInfo = new ServiceInfo();
        servicio.serviceInfo.packageName = "com.google.android.as";
        servicio.serviceInfo.name = "Reconocedor";
        shadowOf(web.actividad.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), servicio);
        assertFalse(web.pedir("Dictado", "escuchar", "{}").has("error"));
        // This is the recognizer the plugin just created, so the triggers below reach its
        // listener.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle oido(String texto) {
        Bundle b = new Bundle();
        // A results bundle with a single recognition hypothesis.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texto)));
        return b;
    }

    private JSONObject evento(String id) throws Exception {
        // Waits at most 2 s for the next event on that listener.
        return web.respuesta(id, 2000).getJSONObject("data");
    }

    @Test
    public void escucharSinMicrofonoNiReconocedor() throws Exception {
        String id = web.llamar("Dictado", "escuchar", "{}");
        // Denies the runtime permission request, which must fail the pending call.
        web.responderPermiso(false);
        assertEquals("Permiso de micrófono denegado.", web.respuesta(id, 5000).getJSONObject("error").getString("message"));

        shadowOf(web.actividad.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(web.pedir("Dictado", "escuchar", "{}").getString("error").contains("no tiene reconocimiento de voz"));
    }

    @Test
    public void escucharJuntaLosSegmentosHastaDetener() throws Exception {
        ShadowSpeechRecognizer reconocedor = escuchar();
        // Trace: partial "pagar" gives "pagar", and the final "pagar la luz" replaces that
        // segment. After the looper advances 200 ms, a new partial "el lunes" is appended, giving
        // "pagar la luz el lunes".
        assertTrue(reconocedor.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        reconocedor.triggerOnPartialResults(oido("pagar"));
        assertEquals("pagar", evento(parcial).getString("texto"));
        reconocedor.triggerOnResults(oido("pagar la luz"));
        assertEquals("pagar la luz", evento(parcial).getString("texto"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        reconocedor.triggerOnPartialResults(oido("el lunes"));
        assertEquals("pagar la luz el lunes", evento(parcial).getString("texto"));
        // A speech timeout does not end the dictation. The partial text from before it is kept,
        // and "sin falta" is still added in the next partial.
        reconocedor.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        reconocedor.triggerOnPartialResults(oido("sin falta"));
        // Only drains the event, so the next call reads the reply to detener.
        evento(parcial);
        assertEquals("pagar la luz el lunes sin falta", web.pedir("Dictado", "detener", "{}").getString("texto"));
    }

    @Test
    public void unErrorOSalirDeLaAppTerminanElDictado() throws Exception {
        ShadowSpeechRecognizer reconocedor = escuchar();
        reconocedor.triggerOnPartialResults(oido("hola"));
        evento(parcial);
        // A network error ends the session. The error event carries the message and the text
        // gathered so far, "hola".
        reconocedor.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        JSONObject falla = evento(error);
        assertEquals("El dictado necesita internet.", falla.getString("mensaje"));
        assertEquals("hola", falla.getString("texto"));
        reconocedor.triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        // After the session has ended, a further recognizer error yields no event within 300 ms,
        // and respuesta returns null.
        assertEquals(null, web.respuesta(error, 300));

        escuchar().triggerOnPartialResults(oido("nota"));
        evento(parcial);
        // Pausing the activity stops a running session with its own message. cancelar afterwards
        // returns no "texto" field.
        web.control.pause();
        assertEquals("El dictado se pausó al salir de la app.", evento(error).getString("mensaje"));
        assertFalse(web.pedir("Dictado", "cancelar", "{}").has("texto"));
    }

    /** Pide dictar y responde la pantalla de dictado del sistema. */
    private JSONObject dictar(int resultado, Intent datos) throws Exception {
        String id = web.llamar("Dictado", "dictar", "{}");
        // dictar must launch for result and ask for the audio in AMR format through the GET_AUDIO
        // extras.
        ShadowActivity.IntentForResult pantalla = Web.esperar(() -> shadowOf(web.actividad).getNextStartedActivityForResult());
        assertTrue(pantalla.intent.getBooleanExtra("android.speech.extra.GET_AUDIO", false));
        assertEquals("audio/AMR", pantalla.intent.getStringExtra("android.speech.extra.GET_AUDIO_FORMAT"));
        // receiveResult feeds the result code and intent back to the activity, as the system
        // screen would on closing.
        shadowOf(web.actividad).receiveResult(pantalla.intent, resultado, datos);
        JSONObject r = web.respuesta(id, 5000);
        return r.getBoolean("success") ? r.getJSONObject("data") : r.getJSONObject("error");
    }

    @Test
    public void dictarDevuelveElTextoYGuardaElAudio() throws Exception {
        Uri audio = Uri.parse("content://grabadora/audio/1");
        // Registers 3 bytes behind the content Uri, so the saved copy's size can be checked.
        shadowOf(web.actividad.getContentResolver()).registerInputStream(audio, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        Intent datos = new Intent().setData(audio)
            .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("comprar pan")));
        JSONObject nota = dictar(Activity.RESULT_OK, datos);
        assertEquals("comprar pan", nota.getString("texto"));
        // tamano is the number of bytes copied (3). ruta is a file Uri for
        // files/audios/nota-<digits>.amr.
        assertEquals(3, nota.getInt("tamano"));
        File copia = new File(Uri.parse(nota.getString("ruta")).getPath());
        assertTrue(copia.getName().matches("nota-\\d+\\.amr") && copia.length() == 3);
        assertEquals(new File(web.actividad.getFilesDir(), "audios"), copia.getParentFile());

        // An unreadable audio Uri still returns the recognized text and adds fallaAudio instead of
        // failing the call.
        JSONObject sinAudio = dictar(Activity.RESULT_OK, datos.setData(Uri.parse("content://grabadora/audio/perdido")));
        assertEquals("comprar pan", sinAudio.getString("texto"));
        assertTrue(sinAudio.has("fallaAudio"));

        assertEquals("cancelado", dictar(Activity.RESULT_CANCELED, null).getString("message"));

        // checkActivities(true) makes starting an unresolvable activity throw, which dictar must
        // report as a missing speech-recognition feature.
        shadowOf(web.actividad.getApplication()).checkActivities(true);
        assertTrue(web.pedir("Dictado", "dictar", "{}").getString("error").contains("no tiene reconocimiento de voz"));
    }
}
