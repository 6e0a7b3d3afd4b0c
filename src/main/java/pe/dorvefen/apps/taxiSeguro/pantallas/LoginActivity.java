/*
 * Collects a code and a mileage value, checks both, and posts them with the device uuid to the
 * server's login.php through the base class's hacerPeticionPost. The reply comes back in
 * onRESTResultado. The isHaciendoRest flag and the progress dialog are set before sending and
 * cleared when the reply arrives or when sending throws, so a second login cannot start while one
 * is pending. On success the token is saved and InicioActivity replaces this screen. The keyboard
 * moves focus from the code field to the mileage field, and its send action presses the login
 * button.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.http.HttpCode;

public class LoginActivity extends BaseActivity {
    /**
     * Tag given to hacerPeticionPost and passed back as accion to onRESTResultado; this screen's
     * handler ignores it.
     */
    private final static int ACCION_LOGIN = 12345;

    public LoginActivity() {
        // Set in the constructor, so the flag is already in place before onCreate runs.
        setNoMostrarBotonAtras(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        configurarControles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the device name that RegistrarActivity saves under LLAVE_NOMBRE_EQUIPO. Because
        // this runs in onResume, the title updates after returning from that screen.
        setTitle("Ingreso - " + obtenerPreferencia("LLAVE_NOMBRE_EQUIPO"));
        // The register button is only ever hidden here and never shown again, so it stays hidden
        // while this activity lives.
        if (estaElEquipoRegistrado())
            findViewById(R.id.btnRegistrar).setVisibility(View.GONE);
    }

    @Override
    protected void configurarControles() {
        ((EditText) findViewById(R.id.edtCodigo)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean toRet = false;
                // Returning true consumes the action, so the keyboard's default handling is
                // skipped.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    findViewById(R.id.edtKilometraje).requestFocus();
                    toRet = true;
                }
                return toRet;
            }
        });

        ((EditText) findViewById(R.id.edtKilometraje)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean toRet = false;
                // Sending from the keyboard goes through performClick, so it runs the same
                // validation in clickIngresar as a tap.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    findViewById(R.id.btnIngresar).performClick();
                    toRet = true;
                }
                return toRet;
            }
        });
    }

    public void clickIngresar(View view) {
        String codigo = ((EditText) findViewById(R.id.edtCodigo)).getText().toString();
        // Blank or whitespace-only codes are rejected, but the untrimmed text is what gets sent.
        if (codigo == null || codigo.trim().length() == 0) {
            mostrarMensaje("Por favor ingrese un código válido");
            return;
        }

        int kilometraje = 0;
        try {
            kilometraje = Integer.parseInt(((EditText) findViewById(R.id.edtKilometraje)).getText().toString());
        } catch (Exception e) {
            // un valor no numérico deja el kilometraje en 0
        }
        // Zero, negative and unparseable input all end here. For example "12a" makes parseInt
        // throw, so the value stays 0 and is rejected, and "-5" parses but fails this check.
        if (kilometraje <= 0) {
            mostrarMensaje("Por favor ingrese un kilometraje v\u00e1lido");
            return;
        }

        // Without a connection or while a request is pending, the click does nothing further.
        if (hayInternet() && !isHaciendoRest()) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtCodigo)).getWindowToken(), 0);

                // Both are undone in onRESTResultado. If building or sending the request throws,
                // the catch below undoes them.
                setHaciendoRest(true);
                mostrarDialogoProgreso();

                JSONObject json = new JSONObject();
                json.put("codigo", ((EditText) findViewById(R.id.edtCodigo)).getText().toString());
                json.put("uuid", BaseApplication.getUuid());
                // Sent as a JSON number, not as text.
                json.put("kilometraje", kilometraje);

                String url = BaseApplication.obtenerDominio() + "login.php";
                hacerPeticionPost(url, json, ACCION_LOGIN);

            } catch (Exception e) {
                hacerLogDebug(e.getMessage());
                setHaciendoRest(false);
                ocultarDialogProgreso();
            }
        }
    }

    public void clickRegistrar(View view) {
        Intent intent = new Intent(this, RegistrarActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onRESTResultado(int code, String result, int accion) {
        // Any status other than OK, BAD_REQUEST, ERROR or TIMEOUT falls to the default branch.
        HttpCode codigo = HttpCode.forValue(code);
        // Cleared before dispatch, so a new attempt is allowed whatever the outcome.
        setHaciendoRest(false);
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

    private void resultadoOK(String resultado) {
        try {
            JSONObject json = new JSONObject(resultado);
            // If the token cannot be read, the error is shown and the screen stays for another
            // attempt.
            guardarTokenDeAcceso(json.getString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
            manejarErrorGenerico("ERROR");
            return;
        }


        // finish removes the login screen, so Back from InicioActivity does not return here.
        Intent intent = new Intent(this, InicioActivity.class);
        startActivity(intent);
        finish();
    }
}
