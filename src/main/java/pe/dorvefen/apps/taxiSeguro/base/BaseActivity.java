/*
 * Base for the app's activities. A subclass starts a request with hacerPeticionGet or
 * hacerPeticionPost and a number of its own. PeticionRestTask runs it off the UI thread and hands
 * status, body and that number back to the subclass's onRESTResultado on the UI thread.
 * Preferences are strings in the BaseApplication.PREFERENCIAS file. The database helper is opened
 * on first use and closed on destroy or when a subclass asks. The up-button and refresh flags are
 * read in onCreate and onCreateOptionsMenu, so they must be set before those run.
 */
package pe.dorvefen.apps.taxiSeguro.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.IOException;

import pe.dorvefen.apps.taxiSeguro.datos.proveedor.TaxistaOpenHelper;
import pe.dorvefen.apps.taxiSeguro.http.HttpCode;
import pe.dorvefen.apps.taxiSeguro.http.HttpMethod;
import pe.dorvefen.apps.taxiSeguro.http.HttpResult;
import pe.dorvefen.apps.taxiSeguro.pantallas.LoginActivity;

/**
 * Parent of every screen: action bar, REST requests, preferences, dialogs and the local database.
 */
public abstract class BaseActivity extends Activity {

    private static final String TAG = "TaxiSeguro";
    /**
     * Keys in the shared preferences file; PruebaBase writes "LLAVE_TOKEN" directly by this name,
     * so renaming breaks the tests.
     */
    private static final String LLAVE_TOKEN = "LLAVE_TOKEN";
    private static final String LLAVE_TOKEN_NOTIFICACION = "LLAVE_TOKEN_NOTIFICACION";
    private static final String LLAVE_EQUIPO_REGISTRADO = "LLAVE_EQUIPO_REGISTRADO";

    /**
     * Read once in onCreate, so a subclass must set it earlier, as SplashActivity does in its
     * constructor.
     */
    private boolean noMostrarBotonAtras = false;
    private boolean mostrarRefrescar = false;
    /**
     * Only set and read through its accessors; the request methods here leave it alone, so callers
     * set it around their own requests.
     */
    private boolean haciendoRest = false;
    private ProgressDialog dialogoProgreso = null;
    /**
     * Created by getDbHelper on first use; null again after limpiarDbHelper.
     */
    private TaxistaOpenHelper dbHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and before any subclass calls setContentView; it enables the spinner used
        // by mostrarTiempoIndeterminado.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!noMostrarBotonAtras);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still on screen when the activity is destroyed would leak its window.
        ocultarDialogProgreso();
        limpiarDbHelper();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mostrarRefrescar) {
            // Group 0, id 1, order 10. Id 1 is not handled in onOptionsItemSelected here, so a
            // subclass must catch it or it goes to super.
            menu.add(0, 1, 10, "Refrescar").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow just finishes this activity instead of opening a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setNoMostrarBotonAtras(boolean noMostrarBotonAtras) {
        this.noMostrarBotonAtras = noMostrarBotonAtras;
    }

    public void setMostrarRefrescar(boolean mostrarRefrescar) {
        this.mostrarRefrescar = mostrarRefrescar;
    }

    protected abstract void configurarControles();

    /**
     * Called on the UI thread with the answer's status, its body (null when the request failed)
     * and the accion the request was made with.
     */
    protected abstract void onRESTResultado(int codigo, String resultado, int accion);

    public void hacerPeticionGet(String url, int accion) {
        // The body is null for GET. Each call makes a new task; the accion number is how
        // onRESTResultado tells answers apart.
        new PeticionRestTask(HttpMethod.GET, url, null, accion).execute();
    }

    public void hacerPeticionPost(String url, JSONObject json, int accion) {
        // json must not be null, since toString is called here on the caller's thread.
        new PeticionRestTask(HttpMethod.POST, url, json.toString(), accion).execute();
    }

    /**
     * Inner class so onPostExecute can call the enclosing activity's onRESTResultado.
     */
    private class PeticionRestTask extends AsyncTask<Void, Void, HttpResult> {
        private final HttpMethod metodo;
        private final String url;
        private final String cuerpo;
        private final int accion;

        PeticionRestTask(HttpMethod metodo, String url, String cuerpo, int accion) {
            this.metodo = metodo;
            this.url = url;
            this.cuerpo = cuerpo;
            this.accion = accion;
        }

        @Override
        protected HttpResult doInBackground(Void... params) {
            HttpParams httpParams = new BasicHttpParams();
            // Allows 20 s to connect and 25 s of silence while reading; either limit ends in the
            // IOException branch.
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpConnectionParams.setSoTimeout(httpParams, 25000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // Stays null when any exception is caught, so the callback then gets a null body.
            String data = null;
            int status;
            try {
                HttpUriRequest peticion;
                if (metodo == HttpMethod.POST) {
                    HttpPost httpPost = new HttpPost(url);
                    StringEntity se = new StringEntity(cuerpo, "UTF8");
                    // The body is sent as UTF-8 with content type text/json.
                    se.setContentType(new BasicHeader("Content-Type", "text/json"));
                    httpPost.setEntity(se);
                    peticion = httpPost;
                } else {
                    peticion = new HttpGet(url);
                }
                HttpResponse response = httpClient.execute(peticion);
                // Any status is kept with its body, so non-200 answers such as 400 reach the
                // callback with their text for badRequest.
                status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                data = EntityUtils.toString(entity, "UTF-8");
            } catch (ClientProtocolException e) {
                hacerLogDebug("Error protocolo: " + e.getMessage());
                status = HttpCode.ERROR.getCode();
            } catch (IOException e) {
                hacerLogDebug("Error timeout: " + e.getMessage());
                status = HttpCode.TIMEOUT.getCode();
            } catch (Exception e) {
                hacerLogDebug("Error general: " + e.getMessage());
                status = HttpCode.ERROR.getCode();
            }
            // Runs after every branch; each task builds its own client, so its connections are
            // released here.
            httpClient.getConnectionManager().shutdown();
            return new HttpResult(data, status);
        }

        @Override
        protected void onPostExecute(HttpResult resultado) {
            onRESTResultado(resultado.getStatusCode(), resultado.getData(), accion);
        }
    }

    public boolean isHaciendoRest() {
        return haciendoRest;
    }

    public void setHaciendoRest(boolean haciendoRest) {
        this.haciendoRest = haciendoRest;
    }

    public boolean hayInternet() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means none is connected. A true result only says a network is up,
        // not that the server answers.
        return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable();
    }

    public void mostrarDialogoProgreso() {
        // Built once and reused; it is not cancelable, so the back key can't dismiss it.
        if (dialogoProgreso == null) {
            dialogoProgreso = new ProgressDialog(this);
            dialogoProgreso.setMessage("Cargando...");
            dialogoProgreso.setCancelable(false);
        }
        dialogoProgreso.show();
    }

    public void ocultarDialogProgreso() {
        // Does nothing when the dialog was never made or is already hidden.
        if (dialogoProgreso != null && dialogoProgreso.isShowing()) {
            dialogoProgreso.dismiss();
        }
    }

    public void mostrarTiempoIndeterminado() {
        setProgressBarIndeterminateVisibility(true);
    }

    public void ocultarTiempoIndeterminado() {
        setProgressBarIndeterminateVisibility(false);
    }

    public void mostrarMensaje(String mensaje) {
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
    }

    public void hacerLogDebug(String mensaje) {
        // The concatenation turns a null message, as e.getMessage() may give, into the text
        // "null".
        Log.d(TAG, "" + mensaje);
    }

    /**
     * A missing key gives "".
     */
    public String obtenerPreferencia(String llave) {
        return getSharedPreferences(BaseApplication.PREFERENCIAS, Context.MODE_PRIVATE).getString(llave, "");
    }

    public void guardarPreferencia(String llave, String dato) {
        SharedPreferences.Editor editor = getSharedPreferences(BaseApplication.PREFERENCIAS, Context.MODE_PRIVATE).edit();
        editor.putString(llave, dato);
        // commit writes synchronously, so a read straight after sees the new value.
        editor.commit();
    }

    public String obtenerTokenDeAcceso() {
        // Gives "" when no token was ever stored or after YaFueDeslogueado cleared it.
        return obtenerPreferencia(LLAVE_TOKEN);
    }

    public void guardarTokenDeAcceso(String token) {
        guardarPreferencia(LLAVE_TOKEN, token);
    }

    public String obtenerTokenDeNotificacion() {
        return obtenerPreferencia(LLAVE_TOKEN_NOTIFICACION);
    }

    public void guardarTokenDeNotificacion(String token) {
        guardarPreferencia(LLAVE_TOKEN_NOTIFICACION, token);
    }

    public boolean estaElEquipoRegistrado() {
        // Only the exact value "1" counts; a missing key gives "" and so false.
        return "1".equals(obtenerPreferencia(LLAVE_EQUIPO_REGISTRADO));
    }

    /**
     * Shows the "mensaje" of a 400 answer, or a generic text when it has none.
     */
    public void badRequest(String resultado) {
        String mensaje = "Datos incorrectos, por favor revise e intente de nuevo";
        try {
            JSONObject json = new JSONObject(resultado);
            // isNull is true for a missing key or a JSON null. Example: {"mensaje":"Placa no
            // valida"} shows that text, while {} or a body that isn't a JSON object keeps the
            // generic one.
            if (!json.isNull("mensaje")) {
                mensaje = json.getString("mensaje");
            }
        } catch (Exception e) {
            hacerLogDebug("Respuesta 400 sin mensaje: " + resultado);
        }
        mostrarMensaje(mensaje);
    }

    /**
     * tipo only goes to the log; the user always sees one fixed text.
     */
    public void manejarErrorGenerico(String tipo) {
        hacerLogDebug("Error: " + tipo);
        mostrarMensaje("Ocurrió un error, por favor intente de nuevo");
    }

    /**
     * The server no longer knows the token: it is cleared and LoginActivity becomes the only screen.
     */
    public void YaFueDeslogueado() {
        // An empty token makes SplashActivity open the login on the next start.
        guardarTokenDeAcceso("");
        mostrarMensaje("Su sesión ha terminado, por favor ingrese de nuevo");
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the task before the login opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public TaxistaOpenHelper getDbHelper() {
        // One helper per activity, shared by the DAOs built from it until limpiarDbHelper.
        if (dbHelper == null) {
            dbHelper = new TaxistaOpenHelper(this);
        }
        return dbHelper;
    }

    public void limpiarDbHelper() {
        if (dbHelper != null) {
            // Nulling the field lets the next getDbHelper open a new helper instead of returning a
            // closed one.
            dbHelper.close();
            dbHelper = null;
        }
    }

    public ImageLoader obtenerImageLoaderPorDefecto() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton. Only the first call initialises it, with the
        // default configuration, and later calls get the same instance.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        return imageLoader;
    }

    public DisplayImageOptions obtenerImageLoaderDisplayOptionsPorDefecto() {
        return DisplayImageOptions.createSimple();
    }
}
