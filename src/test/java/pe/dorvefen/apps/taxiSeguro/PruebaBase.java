/*
 * Each test gets a fresh server, started before it and stopped after it. Tests set answers with
 * responder, run the app, then read what it sent through peticion and cuantas. esperar and correr
 * drive the main looper, since request results come back through it. Toasts, dialogs and a static
 * flag of InicioActivity are reset first, so nothing carries over from an earlier test.
 */
package pe.dorvefen.apps.taxiSeguro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import pe.dorvefen.apps.taxiSeguro.pantallas.InicioActivity;

/**
 * Test base: an HTTP server at the app's dominio (127.0.0.1:8080) that answers each endpoint as
 * the test sets it and records what the app sent; helpers to run the loopers and drive screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    /** Status that makes the server drop the connection without answering. */
    protected static final int CORTAR = -1;

    /**
     * Maps each endpoint to {status, body}. It is read on the server's thread, hence the
     * concurrent collections here and for peticiones.
     */
    private final Map<String, Object[]> respuestas = new ConcurrentHashMap<>();
    /** Each request: {endpoint, query, body}. */
    protected final List<String[]> peticiones = new CopyOnWriteArrayList<>();
    private HttpServer servidor;

    @Before
    public void iniciarServidor() throws IOException {
        // Static, so it keeps its value across tests unless reset.
        InicioActivity.ESTA_ACTIVO = false;
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        // The port is fixed, so it must match dominio and only one server can run at once; a
        // backlog of 0 takes the system default.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    @After
    public void detenerServidor() {
        // Stops at once, freeing the port for the next test.
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        // The path without its leading slash, e.g. "/mensajesPersonalizados.php?equipo=x" gives
        // "mensajesPersonalizados.php"; the query is kept apart.
        String endpoint = intercambio.getRequestURI().getPath().substring(1);
        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The raw query stays URL-encoded and is null when there is none; a GET records an empty
        // body.
        peticiones.add(new String[]{endpoint, intercambio.getRequestURI().getRawQuery(), cuerpo});
        // Endpoints with no set answer get 404 and "{}".
        Object[] respuesta = respuestas.getOrDefault(endpoint, new Object[]{404, "{}"});
        if ((int) respuesta[0] == CORTAR) {
            // Closing without headers ends the connection with no answer, which the app's client
            // sees as an I/O failure.
            intercambio.close();
            return;
        }
        byte[] datos = ((String) respuesta[1]).getBytes(StandardCharsets.UTF_8);
        // The length is sent up front. An empty body has length 0, which this server sends as a
        // chunked, still empty, answer.
        intercambio.sendResponseHeaders((int) respuesta[0], datos.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(datos);
        }
    }

    protected void responder(String endpoint, int estado, String cuerpo) {
        // A later call for the same endpoint replaces the answer for the rest of the test.
        respuestas.put(endpoint, new Object[]{estado, cuerpo});
    }

    /** The last request to endpoint, or null. */
    protected String[] peticion(String endpoint) {
        String[] ultima = null;
        // Scans all requests, so the last match wins.
        for (String[] p : peticiones) {
            if (p[0].equals(endpoint)) {
                ultima = p;
            }
        }
        return ultima;
    }

    protected int cuantas(String endpoint) {
        int n = 0;
        for (String[] p : peticiones) {
            if (p[0].equals(endpoint)) {
                n++;
            }
        }
        return n;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // The condition is checked before each pause, so the method returns at once when it
        // already holds. On timeout it just returns, without failing.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
            correr();
        }
        // One last run, so tasks posted just as the condition turned true are done too.
        correr();
    }

    protected static void correr() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String esperarToast() throws InterruptedException {
        // Any toast since the reset in iniciarServidor counts, including one from earlier in the
        // same test.
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    protected static void escribir(Activity actividad, int id, String texto) {
        ((TextView) actividad.findViewById(id)).setText(texto);
    }

    protected static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /** Answers "Sí" (or the positive button) on the latest dialog. */
    protected static void confirmar() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper.
        correr();
    }

    protected static SharedPreferences preferencias() {
        // Same file name as BaseApplication.PREFERENCIAS, written out here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pe.taxiMovil.apps.taxista.local", Context.MODE_PRIVATE);
    }

    protected static void iniciarSesion() {
        // Stores a non-blank token, so SplashActivity opens InicioActivity.
        preferencias().edit().putString("LLAVE_TOKEN", "tk1").commit();
    }
}
