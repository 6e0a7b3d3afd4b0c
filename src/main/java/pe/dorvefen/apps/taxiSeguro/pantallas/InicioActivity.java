/*
 * Runs the taxi driver's home screen. On each resume, unless the screen was just opened from a
 * notification, it fetches a dashboard over GET and fills the driver's name, code, state, message
 * of the day and personal message. It then reloads the quick-message spinner from local database
 * rows matching the driver's state. Buttons send free text or the fixed "LIBRE5" message by POST,
 * fetch the base service, or end the shift after asking for the mileage. Every request is tagged
 * with an ACCION_ constant; onRESTResultado clears the inherited busy flag, hides progress
 * indicators and dispatches first on the HTTP code, then on that constant.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.datos.daos.MensajePersonalizadoDao;
import pe.dorvefen.apps.taxiSeguro.datos.entidades.MensajePersonalizado;
import pe.dorvefen.apps.taxiSeguro.http.HttpCode;

public class InicioActivity extends BaseActivity {

    /**
     * Tags passed with each request and handed back to onRESTResultado to pick the handler; they
     * are switch case labels there, so they must stay distinct.
     */
    public static final int ACCION_DASHBOARD = 1;
    public static final int ACCION_SERVICIO_BASE = 2;
    public static final int ACCION_MENSAJE = 3;
    public static final int ACCION_FIN_TURNO = 4;
    public static final int ACCION_LIBRE_5_MINUTOS = 5;

    //Flag que indica que la pantalla de inicio esta ejecutándose
    public static boolean ESTA_ACTIVO=false;

    /**
     * Set when the activity is launched from a notification so that the onResume right after
     * onCreate skips the dashboard load once; onResume resets it every time.
     */
    private boolean esParaNotificacion = false;

    /**
     * Cached dashboard text passed to MensajeActivity; it stays empty until a dashboard reply
     * carries a non-null message.
     */
    private String mensajeDelDiaContenido = "";
    private String mensajeDelDiaFecha = "";

    private String mensajeParaTaxistaContenido = "";
    private String mensajeParaTaxistaFecha = "";

    /**
     * Mileage typed in the end-of-shift dialog; 0 stands for empty or unparsable input, which
     * finalizarTurno rejects.
     */
    private int kilometraje = 0;

    /**
     * Driver state code from the dashboard, used as the key for the local custom-message query; a
     * 404 on the base service overwrites it with "LIBR".
     */
    private String estadoTaxista = "";


    /**
     * Runs before onCreate so the base class already knows to hide the back button and show the
     * refresh option when it builds the action bar.
     */
    public InicioActivity() {
        setNoMostrarBotonAtras(true);
        setMostrarRefrescar(true);
    }

    /**
     * getInt returns 0 when the key is absent, so a normal launch never matches; notification
     * types 1 and 2 jump straight to ServicioActivity.
     */
    private void verificarSiEsParaNotificacion(){
        if (getIntent() != null && getIntent().getExtras() != null) {
            int tipoNotificacion = getIntent().getExtras().getInt("LLAVE_TIPO_NOTIFICACION");
            //Abrir directo al servicio
            if (tipoNotificacion == 1 ||
                    tipoNotificacion == 2) {
               hacerLogDebug("Es para notificación");
                // Set before starting ServicioActivity so the onResume that follows onCreate skips
                // cargarDatos; when the user returns from ServicioActivity the flag is already
                // false and the dashboard loads.
                esParaNotificacion = true;
                Intent intent = new Intent(this, ServicioActivity.class);
                startActivityForResult(intent, 1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        // Must come after setContentView because it looks up views; the notification check comes
        // last so the screen is fully built before another activity is stacked on top.
        configurarControles();
        verificarSiEsParaNotificacion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!esParaNotificacion)
            cargarDatos();
        esParaNotificacion = false;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Stays true while the screen is stopped in the background, because it is cleared only in
        // onDestroy, not in onStop.
        ESTA_ACTIVO=true;
    }

    @Override
    protected void onDestroy() {
        ESTA_ACTIVO=false;
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 reloads the dashboard; any other item falls through to the base class.
        switch (item.getItemId()) {
            case 1:
                cargarDatos();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void configurarControles() {
        //Cargando el comboBox
        Spinner spnMensajes = (Spinner) findViewById(R.id.spnMensajes);
        // The spinner starts with only the placeholder; the real entries are added by
        // cargarComboMensajes once the dashboard reply gives the driver's state.
        List<String> listMensajes = new ArrayList<>();
        listMensajes.add("Seleccione un mensaje");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_simple_item, listMensajes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMensajes.setAdapter(adapter);
        spnMensajes.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // Position 0 is the placeholder and clears the text box; any other position copies
                // that message into the box, so the user can still edit it before sending.
                if (position > 0) {
                    ((EditText) findViewById(R.id.edtMensaje))
                            .setText(parentView.getItemAtPosition(position).toString());
                } else {
                    ((EditText) findViewById(R.id.edtMensaje)).setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // This button lives inside llBotonLibre, which resultadoOKDashboard shows only while the
        // state is "ENSE".
        Button button = (Button) findViewById(R.id.btnLibre);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InicioActivity.this.enviarMensajeLibre5Minutos();

            }
        });
    }

    /**
     * Nothing is sent unless the user taps "Sí"; "No" only dismisses the dialog.
     */
    private void enviarMensajeLibre5Minutos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmarLibreEn5();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("Verificar");
        builder.setMessage("¿Está usted seguro que estará Libre en 5 Min.!! ?");
        builder.show();


    }

    private void confirmarLibreEn5() {
        if (isHaciendoRest()) {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
            return;
        }
        // With no connection, or while another request is pending, it returns without showing any
        // message of its own.
        if (!hayInternet() || isHaciendoRest())
            return;
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the keyboard before the modal progress dialog appears.
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtMensaje)).getWindowToken(), 0);
            // The busy flag is set before the request; the catch clears it and closes the dialog,
            // so an error while building the JSON or URL does not leave every button blocked.
            setHaciendoRest(true);
            mostrarDialogoProgreso();
            JSONObject json = new JSONObject();
            // Fixed text sent to the same endpoint as free messages; only ACCION_LIBRE_5_MINUTOS
            // tells the two replies apart.
            json.put("mensaje", "LIBRE5");
            // The device UUID is URL-encoded as UTF-8, while the access token is appended as it
            // is.
            String url = BaseApplication.obtenerDominio() + "mensaje.php?token=" + obtenerTokenDeAcceso() + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
            hacerPeticionPost(url, json, ACCION_LIBRE_5_MINUTOS);
        } catch (Exception e) {
            hacerLogDebug(e.getMessage());
            setHaciendoRest(false);
            ocultarDialogProgreso();
        }
    }


    /**
     * Rebuilds the list from scratch each time: the placeholder first, then the content of every
     * stored message whose code equals estadoTaxista; a null state leaves only the placeholder.
     */
    private void cargarComboMensajes() {
        Spinner spnMensajes = (Spinner) findViewById(R.id.spnMensajes);
        List<String> listMensajes = new ArrayList<>();
        listMensajes.add("Seleccione un mensaje");
        if (this.estadoTaxista != null) {
            MensajePersonalizadoDao mensajePersonalizadoDao = new MensajePersonalizadoDao(getDbHelper());
            List<MensajePersonalizado> mensajes = mensajePersonalizadoDao.obtenerPorCodigo(this.estadoTaxista);
            limpiarDbHelper();
            for (MensajePersonalizado mensaje : mensajes) {
                listMensajes.add(mensaje.getContenido());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_simple_item, listMensajes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMensajes.setAdapter(adapter);
    }

    /**
     * Unlike the click handlers it gives no "please wait" notice; it silently skips the load when
     * offline or when a request is already running, for example on a resume during a send.
     */
    private void cargarDatos() {
        if (!hayInternet() || isHaciendoRest())
            return;
        try {
            setHaciendoRest(true);
            // Uses the indeterminate indicator, not the modal dialog, so the screen stays visible
            // while the dashboard loads.
            mostrarTiempoIndeterminado();
            String url = BaseApplication.obtenerDominio() + "dashboard.php?token=" + obtenerTokenDeAcceso() + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
            hacerPeticionGet(url, ACCION_DASHBOARD);
        } catch (Exception e) {
            hacerLogDebug(e.getMessage());
            setHaciendoRest(false);
            ocultarDialogProgreso();
        }
    }

    /**
     * On 200 it opens ServicioActivity; on 404 onRESTResultado marks the driver "LIBR" locally
     * instead of showing a generic error.
     */
    public void clickServicioBase(View view) {
        if (isHaciendoRest()) {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
            return;
        }
        if (!hayInternet() || isHaciendoRest())
            return;
        try {
            setHaciendoRest(true);
            mostrarTiempoIndeterminado();
            String url = BaseApplication.obtenerDominio() + "servicio.php?token=" + obtenerTokenDeAcceso() + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
            hacerPeticionGet(url, ACCION_SERVICIO_BASE);
        } catch (Exception e) {
            hacerLogDebug(e.getMessage());
            setHaciendoRest(false);
            ocultarDialogProgreso();
        }
    }

    public void clickMensajeDelDia(View view) {
        if (isHaciendoRest()) {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
            return;
        }
        Intent intent = new Intent(this, MensajeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("LLAVE_TITULO", "Mensaje del d" + "\u00ed" + "a");
        bundle.putString("LLAVE_FECHA", mensajeDelDiaFecha);
        bundle.putString("LLAVE_MENSAJE", mensajeDelDiaContenido);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1000);
    }

    public void clickMensajeParaTaxista(View view) {
        if (isHaciendoRest()) {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
            return;
        }
        Intent intent = new Intent(this, MensajeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("LLAVE_TITULO", "Mensaje para el taxista");
        bundle.putString("LLAVE_FECHA", mensajeParaTaxistaFecha);
        bundle.putString("LLAVE_MENSAJE", mensajeParaTaxistaContenido);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1000);
    }

    /**
     * Whitespace-only input is rejected, but the message is sent exactly as typed, without
     * trimming.
     */
    public void clickEnviarMensaje(View view) {
        if (isHaciendoRest()) {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
            return;
        }
        String mensaje = ((EditText) findViewById(R.id.edtMensaje)).getText().toString();
        if (mensaje == null || mensaje.trim().length() == 0) {
            mostrarMensaje("Debe de ingresar un mensaje");
            return;
        }
        if (!hayInternet() || isHaciendoRest())
            return;
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.edtMensaje)).getWindowToken(), 0);
            setHaciendoRest(true);
            mostrarDialogoProgreso();
            JSONObject json = new JSONObject();
            json.put("mensaje", mensaje);
            String url = BaseApplication.obtenerDominio() + "mensaje.php?token=" + obtenerTokenDeAcceso() + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
            hacerPeticionPost(url, json, ACCION_MENSAJE);
        } catch (Exception e) {
            hacerLogDebug(e.getMessage());
            setHaciendoRest(false);
            ocultarDialogProgreso();
        }
    }

    /**
     * End-of-shift flow: this confirmation, then pedirKilometraje, then finalizarTurno, which
     * posts to fin.php, and finally resultadoOKfinTurno.
     */
    public void clickFinServicio(View view) {
        if (isHaciendoRest()) {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pedirKilometraje();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("Confirmar Fin de Turno");
        builder.setMessage("¿Desea finalizar su turno?");
        builder.show();
    }

    private void finalizarTurno() {
        // Example: input "120" sends 120; empty input, or a number too large for int such as
        // "99999999999", fails to parse, becomes 0 and stops here.
        if (kilometraje <= 0) {
            mostrarMensaje("Debe de ingresar un kilometraje");
            return;
        }
        if (!hayInternet() || isHaciendoRest())
            return;
        try {
            setHaciendoRest(true);
            mostrarDialogoProgreso();
            JSONObject json = new JSONObject();
            // The endpoint receives an empty message together with the mileage.
            json.put("mensaje", "");
            json.put("kilometraje", kilometraje);
            String url = BaseApplication.obtenerDominio() + "fin.php?token=" + obtenerTokenDeAcceso() + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
            hacerPeticionPost(url, json, ACCION_FIN_TURNO);
        } catch (Exception e) {
            hacerLogDebug(e.getMessage());
            setHaciendoRest(false);
            ocultarDialogProgreso();
        }
    }

    private void pedirKilometraje() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ingrese kilometraje");
        // Set up the input
        final EditText input = new EditText(this);
        // Only numbers are accepted
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        builder.setPositiveButton("Fin de Turno", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Any parse failure is mapped to 0 so finalizarTurno can report it with a
                    // single check.
                    kilometraje = Integer.parseInt(input.getText().toString());
                } catch (Exception e) {
                    kilometraje = 0;
                }

                finalizarTurno();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    protected void onRESTResultado(int code, String result, int accion) {
        // The raw status code is mapped to an enum before dispatch.
        HttpCode codigo = HttpCode.forValue(code);
        // The busy flag is cleared and every indicator hidden before dispatch, so both success and
        // error branches leave the screen usable.
        setHaciendoRest(false);
        ocultarTiempoIndeterminado();
        ocultarDialogProgreso();
        switch (codigo) {
            case OK:
                switch (accion) {
                    // Inner dispatch on the tag that was passed when the request was made.
                    case ACCION_DASHBOARD:
                        resultadoOKDashboard(result);
                        break;
                    case ACCION_SERVICIO_BASE:
                        resultadoOKServicio(result);
                        break;
                    case ACCION_MENSAJE:
                        resultadoOKMensaje(result);
                        break;
                    case ACCION_FIN_TURNO:
                        resultadoOKfinTurno(result);
                        break;
                    case ACCION_LIBRE_5_MINUTOS:
                        resultadoOK5Minutos(result);
                }
                break;
            // Every action shares the inherited bad-request handling.
            case BAD_REQUEST:
                badRequest(result);
                break;
            case NOT_FOUND:
                switch (accion) {
                    // Only for the base-service request does 404 carry meaning, namely that no
                    // service is assigned; every other 404 is a generic error.
                    case ACCION_SERVICIO_BASE:
                        resultadoNotFoundServicio(result);
                        break;
                    default:
                        manejarErrorGenerico("NOT FOUND");
                        break;
                }
                break;
            case ERROR:
                manejarErrorGenerico("ERROR");
                break;
            case FORBIDDEN:
                // A 403 from any endpoint hands control to the inherited logout handling.
                YaFueDeslogueado();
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
     * The reply must contain the objects mensajeDelDia, taxista and mensajePersonalizado; if one
     * is missing, getJSONObject throws, the catch only prints the trace, and fields already
     * updated keep their new values.
     */
    private void resultadoOKDashboard(String resultado) {
        try {
            final JSONObject json = new JSONObject(resultado);
            // A null message of the day leaves the earlier cached text and label untouched.
            if (!json.getJSONObject("mensajeDelDia").isNull("mensaje")) {
                mensajeDelDiaContenido = json.getJSONObject("mensajeDelDia").getString("mensaje");
                mensajeDelDiaFecha = json.getJSONObject("mensajeDelDia").getString("fecha");
                ((TextView) findViewById(R.id.tvMensajeDelDia)).setText(mensajeDelDiaContenido);
            }
            ((TextView) findViewById(R.id.tvNombreCompleto)).setText(json.getJSONObject("taxista").getString("nombreCompleto"));
            ((TextView) findViewById(R.id.tvCodigoTaxista)).setText(json.getJSONObject("taxista").getString("codigo"));
            ((TextView) findViewById(R.id.tvEstadoTaxista)).setText(json.getJSONObject("taxista").getString("estado"));
            // Stored before the spinner reload is posted, so the local query uses the new state.
            this.estadoTaxista = json.getJSONObject("taxista").getString("estado");
            // Hiding the container does not clear the cached personal message, so
            // clickMensajeParaTaxista still passes the last non-null one.
            if (json.getJSONObject("mensajePersonalizado").isNull("mensaje")) {
                findViewById(R.id.llMensajeTaxistaContenedor).setVisibility(View.GONE);
            } else {
                findViewById(R.id.llMensajeTaxistaContenedor).setVisibility(View.VISIBLE);
                mensajeParaTaxistaContenido = json.getJSONObject("mensajePersonalizado").getString("mensaje");
                mensajeParaTaxistaFecha = json.getJSONObject("mensajePersonalizado").getString("fecha");
                ((TextView) findViewById(R.id.tvMensajeParaTaxista)).setText(mensajeParaTaxistaContenido);
            }
            //Cargamos el combo de mensajes
            runOnUiThread(new Runnable() {
                public void run() {
                    cargarComboMensajes();
                }

            });
            // Defaults to "" when the state is JSON null, so the comparison below cannot fail on a
            // missing value.
            String estadoObtenido = "";
            if (!json.getJSONObject("taxista").isNull("estado")) {
                estadoObtenido = json.getJSONObject("taxista").getString("estado");
            }
            // Case-insensitive, so "ense" also shows the free-in-5-minutes button; any other
            // state, including empty, hides it.
            if (estadoObtenido.equalsIgnoreCase("ENSE")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.llBotonLibre).setVisibility(View.VISIBLE);

                    }

                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.llBotonLibre).setVisibility(View.GONE);

                    }

                });

            }

            // tieneServicio is required; if it is missing getBoolean throws into the catch. When
            // true the driver is asked whether to open the assigned service.
            if (json.getJSONObject("taxista").getBoolean("tieneServicio")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(InicioActivity.this);
                        builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(InicioActivity.this, ServicioActivity.class);
                                startActivityForResult(intent, 1000);
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setTitle("Servicio Base asociado");
                        builder.setMessage("Tiene un servicio base asociado ¿Desea verlo?");
                        builder.show();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The response body is ignored; ServicioActivity loads its own data, and coming back triggers
     * onResume, which reloads the dashboard.
     */
    private void resultadoOKServicio(String resultado) {
        Intent intent = new Intent(this, ServicioActivity.class);
        startActivityForResult(intent, 1000);
    }

    /**
     * Marks the driver "LIBR" on screen and in memory, then reloads the spinner with that state's
     * messages without another dashboard request.
     */
    private void resultadoNotFoundServicio(String resultado) {
        mostrarMensaje("No existe ningun servicio base asignado");
        ((TextView) findViewById(R.id.tvEstadoTaxista)).setText("LIBR");
        this.estadoTaxista = "LIBR";
        runOnUiThread(new Runnable() {
            public void run() {
                cargarComboMensajes();

            }

        });
    }

    /**
     * Selecting position 0 also clears the text box through the spinner listener, so both controls
     * return to their initial state.
     */
    private void resultadoOKMensaje(String resultado) {
        mostrarMensaje("Su mensaje enviado correctamente");
        ((EditText) findViewById(R.id.edtMensaje)).setText("");
        ((Spinner) findViewById(R.id.spnMensajes)).setSelection(0);
    }

    /**
     * When suceso is true the stored token is replaced with an empty string, LoginActivity is
     * opened and this screen finishes so Back cannot return to it; when false the token is kept
     * and the driver stays here.
     */
    private void resultadoOKfinTurno(String resultado) {
        try {
            JSONObject json = new JSONObject(resultado);
            if (json.getBoolean("suceso")) {
                mostrarMensaje("Fin de turno terminado correctamente");
                guardarTokenDeAcceso("");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                mostrarMensaje("Por el momento no es posible cerrar el turno, vuelva a intentarlo más adelante");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is ignored; a 200 response alone counts as success.
     */
    private void resultadoOK5Minutos(String resultado) {
        mostrarMensaje("Su mensaje enviado correctamente");
    }

}
