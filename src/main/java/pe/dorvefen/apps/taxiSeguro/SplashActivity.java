/*
 * Starts the app: it schedules the alarm, tries to refresh the stored ready-made messages from the
 * server and then hands over to the next screen. With no network, or when building the request
 * throws, it moves on at once. Otherwise onRESTResultado moves on after the GET answers, whatever
 * the status. The next screen depends only on whether a non-blank token is stored, and the launch
 * intent's extras travel with it.
 */
package pe.dorvefen.apps.taxiSeguro;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.datos.daos.MensajePersonalizadoDao;
import pe.dorvefen.apps.taxiSeguro.datos.entidades.MensajePersonalizado;
import pe.dorvefen.apps.taxiSeguro.gps.servicio.AlarmBroadcastReceiver;
import pe.dorvefen.apps.taxiSeguro.http.HttpCode;
import pe.dorvefen.apps.taxiSeguro.pantallas.InicioActivity;
import pe.dorvefen.apps.taxiSeguro.pantallas.LoginActivity;

/**
 * Launcher: loads the ready-made messages, sets the GPS alarm and opens the dashboard when a
 * token is stored, else the login, with this intent's extras.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Sent as accion with the GET; onRESTResultado here treats every answer alike and does not
     * check it.
     */
    private final static int ACCION_MENSAJES_PERSONALIZADOS = 1;

    /**
     * Set in the constructor because BaseActivity.onCreate reads this flag to decide on the up
     * button.
     */
    public SplashActivity() {
        setNoMostrarBotonAtras(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        configurarControles();
        // Scheduled before the load, so it is set even when the screen moves on at once.
        new AlarmBroadcastReceiver().SetAlarm(this);
        cargarMensajesPersonalizados();
    }

    @Override
    protected void configurarControles() {

    }

    private void cargarMensajesPersonalizados() {
        if (!hayInternet()) {
            abrirSiguientePantalla();
            return;
        }
        try {
            setHaciendoRest(true);
            // The id comes from UUID.randomUUID and holds only hex digits and hyphens, which
            // URLEncoder leaves as they are, so the query is exactly equipo= followed by the id.
            String url = BaseApplication.obtenerDominio() + "mensajesPersonalizados.php?equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
            hacerPeticionGet(url, ACCION_MENSAJES_PERSONALIZADOS);
        } catch (Exception e) {
            // Any failure here ends the attempt and still opens the next screen, so the splash
            // never stays waiting.
            hacerLogDebug(e.getMessage());
            setHaciendoRest(false);
            abrirSiguientePantalla();
        }
    }

    @Override
    protected void onRESTResultado(int codigo, String resultado, int accion) {
        setHaciendoRest(false);
        // When the load fails the messages stored before stay.
        if (HttpCode.forValue(codigo) == HttpCode.OK) {
            guardarMensajesPersonalizados(resultado);
        } else {
            hacerLogDebug("No se cargaron los mensajes personalizados: " + codigo);
        }
        abrirSiguientePantalla();
    }

    private void guardarMensajesPersonalizados(String resultado) {
        List<MensajePersonalizado> lista = new ArrayList<>();
        try {
            // Everything is parsed before the table is touched. A body that isn't JSON, or an
            // entry without codigo or contenido, returns here and the old rows stay.
            JSONArray mensajes = new JSONObject(resultado).getJSONArray("mensajes");
            for (int i = 0; i < mensajes.length(); i++) {
                MensajePersonalizado mensaje = new MensajePersonalizado();
                mensaje.setCodigo(mensajes.getJSONObject(i).getString("codigo"));
                mensaje.setContenido(mensajes.getJSONObject(i).getString("contenido"));
                lista.add(mensaje);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        MensajePersonalizadoDao mensajePersonalizadoDao = new MensajePersonalizadoDao(getDbHelper());
        // Replaces the whole table; an empty "mensajes" array leaves it empty.
        mensajePersonalizadoDao.eliminarTodos();
        for (MensajePersonalizado mensaje : lista) {
            mensajePersonalizadoDao.crear(mensaje);
        }
        // Closes the helper so a later getDbHelper opens a fresh one.
        limpiarDbHelper();
    }

    private void abrirSiguientePantalla() {
        String token = obtenerTokenDeAcceso();
        Intent intent;
        // Example: "tk1" opens InicioActivity; "" or "  " opens LoginActivity.
        if (token != null && token.trim().length() > 0) {
            intent = new Intent(this, InicioActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        if (getIntent().getExtras() != null) {
            // Passes the launch extras on, e.g. LLAVE_TIPO_NOTIFICACION, for the next screen to
            // read.
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }
}
