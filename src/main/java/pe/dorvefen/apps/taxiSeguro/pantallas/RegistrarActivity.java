/*
 * Registers the device with the server. It first gets a notification token: a saved one is reused,
 * or a new one comes from GoogleCloudMessaging on a background thread. It then posts the name,
 * password, token and uuid to registrar.php. clickRegistrar shows the progress dialog,
 * verificarTokenDeNotificacion picks the path and calls registrarDispositivo on the UI thread, and
 * onRESTResultado closes the dialog and dispatches the reply. On success the device name and a
 * registered flag go to preferences, which LoginActivity reads for its title and to hide its
 * register button.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.http.HttpCode;

public class RegistrarActivity extends BaseActivity {
    /**
     * Tag passed to hacerPeticionPost and returned as accion; the handler here does not check it.
     */
    private final static int ACCION_REGISTRAR = 1112;

    /**
     * Request code for the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public final static String PROPERTY_REG_ID = "YOUR_API_KEY";
    private String SENDER_ID = "YOUR_SENDER_ID";
    private GoogleCloudMessaging gcm = null;

    /**
     * Written on the worker thread before the UI Runnable that reads it is posted.
     */
    boolean existeTokenNotificacion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrar);
        configurarControles();
    }

    /**
     * Returns true only when the status is SUCCESS. A recoverable error shows Google's resolution
     * dialog and anything else shows a message; both cases return false.
     */
    private boolean verificarSiFuncionaPlayService() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean toRet = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                hacerLogDebug("Dispositivo no soportado para notificaciones");
                mostrarMensaje("Dispositivo no soportado para notificaciones");
            }
            toRet = false;
        }
        return toRet;
    }

    private void verificarTokenDeNotificacion() {
        // A saved, non-blank token skips GCM registration entirely.
        if (obtenerTokenDeNotificacion() != null && obtenerTokenDeNotificacion().trim().length() != 0) {
            existeTokenNotificacion = true;
            // This is called from the click handler on the UI thread, so runOnUiThread runs
            // registrarDispositivo at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    registrarDispositivo();
                }
            });
        } else {
            if (verificarSiFuncionaPlayService()) {
                // gcm.register blocks on the network, so it runs off the UI thread.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String msg = "";
                        try {
                            // Created on first use and kept in the field for later attempts.
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                            }
                            String regid = gcm.register(SENDER_ID);

                            msg = "Dispositivo registrado";

                            // Saved before the UI callback runs, so registrarDispositivo reads it
                            // back through obtenerTokenDeNotificacion.
                            guardarTokenDeNotificacion(regid);
                            existeTokenNotificacion = true;

                        } catch (IOException ex) {
                            msg = "Error :" + ex.getMessage();
                            existeTokenNotificacion = false;
                        }

                        // Returns to the UI thread because registrarDispositivo reads EditTexts
                        // and the dialog must be closed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (existeTokenNotificacion)
                                    registrarDispositivo();
                                else {
                                    // Closes the dialog opened in clickRegistrar. On the success
                                    // path, onRESTResultado closes it instead.
                                    ocultarDialogProgreso();
                                    mostrarMensaje("Por favor actualize google play services en el equipo");
                                }
                            }
                        });

                        hacerLogDebug(msg);
                        return msg;
                    }

                }.execute(null, null, null);
            } else {
                existeTokenNotificacion = false;

                // Called on the UI thread already, so this runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ocultarDialogProgreso();
                        mostrarMensaje("Por favor actualize google play services en el equipo");
                    }
                });

            }
        }
    }

    private void registrarDispositivo() {
        try {
            JSONObject json = new JSONObject();
            json.put("nombre", ((EditText) findViewById(R.id.edtNombre)).getText().toString());
            json.put("password", ((EditText) findViewById(R.id.edtPassword)).getText().toString());
            // Holds whichever token the paths in verificarTokenDeNotificacion left in preferences.
            json.put("tokenNotificacion", obtenerTokenDeNotificacion());
            json.put("uuid", BaseApplication.getUuid());

            String url = BaseApplication.obtenerDominio() + "registrar.php";
            hacerPeticionPost(url, json, ACCION_REGISTRAR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void configurarControles() {
        ((EditText) findViewById(R.id.edtPassword)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean toRet = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Sending from the keyboard goes through performClick, the same path as a tap.
                    findViewById(R.id.btnRegistrar).performClick();
                    toRet = true;
                }
                return toRet;
            }
        });

    }

    public void clickRegistrar(View view) {
        // Without a connection nothing happens and no dialog is shown.
        if (hayInternet()) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtNombre)).getWindowToken(), 0);

                mostrarDialogoProgreso();
                // May return before the request is sent. The outcome arrives later in
                // onRESTResultado or in the failure Runnable.
                verificarTokenDeNotificacion();

            } catch (Exception e) {
                mostrarMensaje("Ocurrio un error, por favor intente de nuevo");
                ocultarDialogProgreso();
            }
        }
    }

    @Override
    protected void onRESTResultado(int code, String result, int accion) {
        HttpCode codigo = HttpCode.forValue(code);
        setHaciendoRest(false);
        // Closes the dialog from clickRegistrar whatever the status.
        ocultarDialogProgreso();
        switch (codigo) {
            case OK:
                resultadoOK(result);
                break;
            case BAD_REQUEST:
                badRequest(result);
                break;
            case ERROR:
                manejarErrorGenerico("ERROR");
                break;
            case TIMEOUT:
                manejarErrorGenerico("TIME OUT");
                break;
            default:
                manejarErrorGenerico("DEFAULT");
                break;
        }
    }

    /**
     * Writes the preferences LoginActivity reads in onResume, then clears both fields. This screen
     * stays open.
     */
    private void resultadoOK(String resultado) {
        mostrarMensaje("Dispositivo guardado correctamente");
        guardarPreferencia("LLAVE_NOMBRE_EQUIPO", ((EditText) findViewById(R.id.edtNombre)).getText().toString());
        guardarPreferencia("LLAVE_EQUIPO_REGISTRADO", "1");
        ((EditText) findViewById(R.id.edtNombre)).setText("");
        ((EditText) findViewById(R.id.edtPassword)).setText("");
    }
}
