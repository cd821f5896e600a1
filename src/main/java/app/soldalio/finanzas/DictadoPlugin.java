package app.soldalio.finanzas;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Dictado con texto en vivo en la app, in-process con SpeechRecognizer. Escucha en
 * segmentos con EXTRA_DICTATION_MODE; al llegar un resultado final se reinicia en
 * silencio y el texto se acumula, así el dictado sigue hasta que se detiene o cancela.
 * En cada segmento también fluyen parciales ("parcial") que la app muestra mientras
 * se habla. Con `dictar` usa el dictado del sistema y además guarda el audio capturado.
 */
@CapacitorPlugin(
    name = "Dictado",
    permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microfono") }
)
public class DictadoPlugin extends Plugin {

    // Extras passed by string key to the system recognizer. They are only read when `dictar`
    // launches it, and the recorded audio comes back as the result's data Uri.
    private static final String PEDIR_AUDIO = "android.speech.extra.GET_AUDIO";
    private static final String FORMATO_AUDIO = "android.speech.extra.GET_AUDIO_FORMAT";
    // Dictado continuo: al terminar cada segmento se reinicia y el texto sigue acumulándose.
    private static final String MODO_DICTADO = "android.speech.extra.DICTATION_MODE";
    // Wait before reopening a segment after a final result or a recoverable error. `seguir`
    // rechecks `escuchando` when it fires, so stopping inside this window prevents the restart.
    private static final long PAUSA_REINICIO_MS = 150;

    private final StringBuilder dicho = new StringBuilder();
    private String parcial = "";
    private boolean escuchando;
    private SpeechRecognizer reconocedor;
    private final Handler principal = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void escuchar(PluginCall call) {
        if (getPermissionState("microfono") != PermissionState.GRANTED) {
            requestPermissionForAlias("microfono", call, "alPermitir");
            return;
        }
        // SpeechRecognizer has to be created and driven on the main thread. `arrancar` is
        // therefore always posted to the main looper, even when permission was already granted.
        principal.post(() -> arrancar(call));
    }

    @PermissionCallback
    private void alPermitir(PluginCall call) {
        if (getPermissionState("microfono") != PermissionState.GRANTED) {
            call.reject("Permiso de micrófono denegado.");
            return;
        }
        principal.post(() -> arrancar(call));
    }

    private void arrancar(PluginCall call) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Este equipo no tiene reconocimiento de voz. Instala o activa la app de Google.");
            return;
        }
        // A second `escuchar` drops the running recognizer and the text it had gathered, so only
        // one session ever exists.
        soltar();
        dicho.setLength(0);
        parcial = "";
        escuchando = true;
        reconocedor = SpeechRecognizer.createSpeechRecognizer(getContext());
        reconocedor.setRecognitionListener(new Oyente());
        segmento();
        // Resolves as soon as listening starts. The text arrives later through "parcial" events
        // and through `detener`'s result.
        call.resolve();
    }

    private void segmento() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(MODO_DICTADO, true);
        reconocedor.startListening(i);
    }

    // Añade un segmento reconocido al texto acumulado.
    private void sumar(String s) {
        if (s == null || s.isEmpty()) return;
        // Puts one space between segments. Null or empty segments are ignored, so silence never
        // adds stray spaces.
        dicho.append(dicho.length() > 0 ? " " : "").append(s);
    }

    // Texto acumulado + parcial actual, para que el cuadro muestre todo lo dicho.
    private String texto() {
        // For example, dicho "pagar luz" and parcial "mañana" give "pagar luz mañana". When both
        // are empty the result is "".
        return (dicho + (parcial.isEmpty() ? "" : " " + parcial)).trim();
    }

    private void avisar() {
        JSObject p = new JSObject();
        p.put("texto", texto());
        notifyListeners("parcial", p);
    }

    // Al terminar un segmento, si seguimos en modo "escuchar", reinicia para que el
    // texto continúe acumulándose.
    private void seguir() {
        if (!escuchando || reconocedor == null) return;
        // The recheck is needed because `detener`, `cancelar` or a pause may have run during the
        // delay and set `reconocedor` to null.
        principal.postDelayed(() -> {
            if (escuchando && reconocedor != null) segmento();
        }, PAUSA_REINICIO_MS);
    }

    private static String explicar(int err) {
        switch (err) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "No se pudo usar el micrófono. Cierra otras apps que lo estén usando.";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                return "El dictado necesita internet.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Permiso de micrófono denegado.";
            default:
                return "El dictado se detuvo (código " + err + ").";
        }
    }

    // Cierra el dictado y devuelve el texto final.
    @PluginMethod
    public void detener(PluginCall call) {
        principal.post(() -> {
            // Clear the flag first so that a pending restart or a late `onError` does nothing. The
            // text is read before the recognizer is released.
            escuchando = false;
            JSObject ret = new JSObject();
            ret.put("texto", texto());
            soltar();
            call.resolve(ret);
        });
    }

    // Descarta el dictado sin devolver texto.
    @PluginMethod
    public void cancelar(PluginCall call) {
        principal.post(() -> {
            escuchando = false;
            soltar();
            call.resolve();
        });
    }

    private void soltar() {
        if (reconocedor != null) {
            reconocedor.cancel();
            reconocedor.destroy();
            reconocedor = null;
        }
    }

    // Si la app se deja mientras se dicta, cerramos el reconocedor y le avisamos a la
    // app del texto acumulado para que lo guarde o lo conserve al volver.
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Only reacts during live dictation. The text goes out on the "error" event because it is
        // the channel the app already handles for interruptions.
        if (escuchando) {
            escuchando = false;
            JSObject p = new JSObject();
            p.put("mensaje", "El dictado se pausó al salir de la app.");
            p.put("texto", texto());
            notifyListeners("error", p);
            soltar();
        }
    }

    // Un segmento de reconocimiento (con reinicio silencioso para el dictado continuo).
    private class Oyente implements RecognitionListener {
        @Override public void onPartialResults(Bundle b) {
            ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Empty partials are skipped, so the box never blanks out between words.
            if (r != null && !r.isEmpty() && !r.get(0).isEmpty()) {
                parcial = r.get(0);
                avisar();
            }
        }
        @Override public void onResults(Bundle b) {
            ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // If the final result has no hypotheses, keep the last partial so the words shown are
            // not lost.
            sumar(r != null && !r.isEmpty() ? r.get(0) : parcial);
            parcial = "";
            avisar();
            seguir();
        }
        @Override public void onError(int error) {
            // Silencio, sin coincidencia o reconocedor ocupado: se guarda lo dicho y se sigue.
            if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                    || error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                sumar(parcial);
                parcial = "";
                seguir();
                return;
            }
            // After `detener`, `cancelar` or a pause, other errors are dropped without notifying
            // the app.
            if (!escuchando) return; // el dictado ya terminó.
            // Turning the flag off stops restarts. Only the first unrecoverable error is reported.
            escuchando = false;
            // Falla irrecuperable: avisamos a la app del error y del texto acumulado, y se suelta
            // el reconocedor.
            JSObject p = new JSObject();
            p.put("mensaje", explicar(error));
            p.put("texto", texto());
            notifyListeners("error", p);
            soltar();
        }
        @Override public void onEndOfSpeech() {}
        @Override public void onReadyForSpeech(Bundle b) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float v) {}
        @Override public void onBufferReceived(byte[] b) {}
        @Override public void onEvent(int type, Bundle b) {}
    }

    // Usa el dictado del sistema y pide también el audio capturado.
    @PluginMethod
    public void dictar(PluginCall call) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "¿Qué te recuerdo?");
        intent.putExtra(FORMATO_AUDIO, "audio/AMR");
        intent.putExtra(PEDIR_AUDIO, true);
        try {
            startActivityForResult(call, intent, "alDictar");
        } catch (ActivityNotFoundException e) {
            call.reject("Este equipo no tiene reconocimiento de voz. Instala o activa la app de Google.");
        }
    }

    @ActivityCallback
    private void alDictar(PluginCall call, ActivityResult result) {
        // Nothing can be answered if the saved call is no longer available.
        if (call == null) return;
        Intent data = result.getData();
        // Back, cancel or a missing result all reject with "cancelado", which the JS can tell
        // apart from real failures.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("cancelado");
            return;
        }
        ArrayList<String> hyps = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        JSObject ret = new JSObject();
        // Only the top hypothesis is used. The text is "" when the recognizer returns none.
        ret.put("texto", hyps != null && !hyps.isEmpty() ? hyps.get(0) : "");

        Uri uri = data.getData();
        if (uri != null) {
            File dir = new File(getContext().getFilesDir(), "audios");
            // The millisecond timestamp gives one file per note inside files/audios.
            File destino = new File(dir, "nota-" + System.currentTimeMillis() + ".amr");
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                // Thrown inside the try so a missing folder is reported like any other audio
                // failure.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("sin carpeta");
                try (OutputStream out = new FileOutputStream(destino)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                ret.put("ruta", Uri.fromFile(destino).toString());
                ret.put("tamano", destino.length());
            } catch (Exception e) {
                // Removes any partial copy. An audio failure never rejects the call: the text
                // still resolves, with the reason in `fallaAudio`.
                destino.delete();
                ret.put("fallaAudio", e.getMessage());
            }
        }
        call.resolve(ret);
    }
}
