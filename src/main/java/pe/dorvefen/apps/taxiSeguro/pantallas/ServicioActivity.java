/*
 * Shows the taxi service currently assigned to this device and moves it forward through its
 * states: assigned, read, located, in service and finished. On every resume it loads the service
 * with a GET tagged ACCION_SERVICIO_BASE. onRESTResultado routes that reply to
 * resultadoOKServicio, which fills the screen and stores estado, tipoPago, the ids and the
 * coordinates. A state change comes from a confirmed button press or from scrolling while
 * assigned, and goes through realizarAccion into SendHttpRequestTask, which sends the next state
 * code, the voucher fields and any photo as a multipart request; resultadoOKActualizar then
 * applies the returned state. The photo path comes back from CamaraActivity into urlFoto, and both
 * request paths check and set the busy flag so two requests don't overlap.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseActivity;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.http.HttpClientFile;
import pe.dorvefen.apps.taxiSeguro.http.HttpCode;
import pe.dorvefen.apps.taxiSeguro.http.HttpResult;
import pe.dorvefen.apps.taxiSeguro.pantallas.fragmentos.FotoVistaFragment;

public class ServicioActivity extends BaseActivity {

    /**
     * Action codes tag requests so onRESTResultado can tell a service load from a state update;
     * the state update sent by SendHttpRequestTask is instead handled directly in its
     * onPostExecute.
     */
    public static final int ACCION_SERVICIO_BASE = 2;
    public static final int ACCION_ACTUALIZAR_ESTADO = 3;
    /**
     * Request code used to launch CamaraActivity and matched again in onActivityResult.
     */
    private static final int ACTION_TAKE_PHOTO_B = 1;
    /**
     * Service states in server order; each action sends the state one above the current one, e.g.
     * 4 is sent while estado is 3.
     */
    private static final int ESTADO_ASIGNADO = 2;
    private static final int ESTADO_LEIDO = 3;
    private static final int ESTADO_UBICADO = 4;
    private static final int ESTADO_EN_SERVICIO = 5;
    private static final int ESTADO_TERMINADO = 6;

    private ImageView foto;
    private Button btnAccion = null;
    private ScrollView scrollPrincipal = null;
    private LinearLayout llDatosAdicionales = null;

    /**
     * Set on return from the camera so the following onResume skips one reload; onResume clears it
     * again.
     */
    private boolean noRefrescar = false;

    /**
     * Last state code reported by the server; it starts at 0 and is set to 0 when an update reply
     * says the service no longer exists.
     */
    private int estado;
    /**
     * Payment type from the server; any value other than EFEC (ignoring case), including null,
     * makes the finishing step require a photo and a voucher.
     */
    private String tipoPago = null;

    /**
     * Sent as nombreArchivo, together with idEmpresa, whenever a photo is uploaded.
     */
    private String idServicioActual;
    private String idEmpresa;

    /**
     * Absolute path of the last photo taken; null or blank means there is no photo.
     */
    private String urlFoto;
    /**
     * Start point coordinates; both at 0 count as no location, and they keep their last value when
     * the server sends null.
     */
    private double latitud;
    private double longitud;

    public ServicioActivity() {
        super();
        setMostrarRefrescar(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before configurarControles, because it looks up every view by id.
        setContentView(R.layout.activity_servicio);
        configurarControles();

    }

    @Override
    protected void configurarControles() {

        foto = (ImageView) findViewById(R.id.imgFoto);
        btnAccion = (Button) findViewById(R.id.btnAccion);
        scrollPrincipal = (ScrollView) findViewById(R.id.scrollPrincipal);
        llDatosAdicionales = (LinearLayout) findViewById(R.id.llDatosAdicionales);

        // al desplazar la pantalla con el servicio asignado se marca como leido
        scrollPrincipal.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollPrincipal.getScrollY();
                // Any scroll movement fires this, not only a downward one. The busy check stops
                // repeated sends while the request is running, and once the reply sets estado to 3
                // the condition fails. scrollY is only logged.
                if (estado == ESTADO_ASIGNADO && !isHaciendoRest()) {
                    realizarAccion();
                    hacerLogDebug("y : " + scrollY);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // On return from the camera, onActivityResult runs before onResume and sets the flag, so
        // this resume keeps the screen as is; every other resume reloads the service.
        super.onResume();
        if (!noRefrescar)
            cargarDatos();
        noRefrescar = false;
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds item id 2, which onOptionsItemSelected maps to mostrarMapa.
        menu.add(0, 2, 16, "Mapa").setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    //cuando se seleccione uno de los items del menu facemos su respectiva accion.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // Id 1 reloads the service; any id not handled here goes to the base class.
        switch (item.getItemId()) {
            case 1:
                cargarDatos();
                break;
            case 2:
                mostrarMapa();

                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    //Creamos un metodo para que el usuario pueda ver un mapa con la ubicacion del punto origen.
    private void mostrarMapa() {
        if (!isHaciendoRest()) {
            // Coordinates still at 0,0, because they were never set or the server sent null, count
            // as no location.
            if (longitud == 0 && latitud == 0) {
                mostrarMensaje("No existe un mapa del lugar de origen");
            } else {
                // Builds a Google static map image URL centred on the start point with a red
                // marker at the same coordinates, shown in the image dialog.
                String url = "http://maps.google.com/maps/api/staticmap?center=" + latitud + "," + longitud + "&zoom=15&size=640x640&markers=color:red%7Clabel:L%7C" + latitud + "," + longitud + "&sensor=false";
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Removing a dialog already under this tag keeps only one open; adding the
                // transaction to the back stack lets Back close it.
                Fragment prev = fm.findFragmentByTag("IMAGE_DIALOG");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                FotoVistaFragment.nuevaInstancia(url, "Ubicaci\u00f3n en el mapa").show(ft, "IMAGE_DIALOG");
            }
        } else {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
        }
    }

    //metodo del click mostrar foto
    public void clickMostrarFoto(View view) {
        if (!isHaciendoRest()) {
            // With no photo taken, the tap does nothing and shows no message.
            if (urlFoto == null || urlFoto.trim().length() == 0) {
                return;
            }
            // The stored value is a bare file path, so a file scheme is prefixed for the viewer
            // fragment.
            String url = "file://" + urlFoto;
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("IMAGE_FOTO");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            FotoVistaFragment.nuevaInstancia(url, "Foto tomada").show(ft, "IMAGE_FOTO");

        } else {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
        }
    }

    private void cargarDatos() {
        // Clearing the flag here too means an explicit reload also cancels a pending camera skip.
        noRefrescar = false;

        // When offline or while a request is running, nothing happens and the screen keeps its
        // current data.
        if (hayInternet() && !isHaciendoRest()) {
            try {
                // The action button stays hidden until resultadoOKServicio decides from the new
                // state whether to show it.
                btnAccion.setVisibility(View.GONE);
                setHaciendoRest(true);
                mostrarTiempoIndeterminado();
                // Only the device id is URL-encoded; the token is appended unchanged.
                String url = BaseApplication.obtenerDominio() + "servicio.php?token=" + obtenerTokenDeAcceso() + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
                // The reply comes back through onRESTResultado with ACCION_SERVICIO_BASE.
                hacerPeticionGet(url, ACCION_SERVICIO_BASE);

            } catch (Exception e) {
                // If building the URL or starting the request throws, the busy flag and indicators
                // are undone so a later load can run.
                hacerLogDebug(e.getMessage());
                setHaciendoRest(false);
                ocultarDialogProgreso();
                ocultarTiempoIndeterminado();
            }
        }
    }

    public void clickAccion(View view) {
        if (!isHaciendoRest()) {
            //confirmar accion
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirmar acci" + (char) 243 + "n");
            String mensajeConfirmar = "";
            // Only the three states that show the button get a question; assigned and finished
            // leave the message empty, and in those states resultadoOKServicio and
            // resultadoOKActualizar hide the button.
            switch (estado) {
                case ESTADO_ASIGNADO:

                    break;
                case ESTADO_LEIDO:
                    mensajeConfirmar = "" + (char) 191 + "Marcar el servicio como ubicado?";
                    break;
                case ESTADO_UBICADO:
                    mensajeConfirmar = "" + (char) 191 + "Marcar el servicio como en servicio?";
                    break;
                case ESTADO_EN_SERVICIO:
                    mensajeConfirmar = "" + (char) 191 + "Marcar el servicio como terminado?";
                    break;
                case ESTADO_TERMINADO:

                    break;
            }
            builder.setMessage(mensajeConfirmar);

            builder.setPositiveButton("S" + (char) 237, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // realizarAccion checks the busy flag again, so a confirmation given after
                    // another request has started is dropped.
                    realizarAccion();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            mostrarMensaje("Por favor espere mientras cargamos los datos");
        }
    }

    private void realizarAccion() {
        boolean validarIngresoDatos = false;

        // Validation applies only when finishing, that is while estado is 5, and only when the
        // payment type is not EFEC. For example, tipoPago "efec" skips both checks, while tipoPago
        // "VALE" with no photo stops here with a message.
        switch (estado) {
            case ESTADO_EN_SERVICIO:
                validarIngresoDatos = true;
                break;
        }
        //verificamos la forma de pago para setear el validado de los campos.
        if (validarIngresoDatos && (tipoPago == null || !tipoPago.equalsIgnoreCase("EFEC"))) {
            //validar foto
            if (urlFoto == null || urlFoto.trim().length() == 0) {
                mostrarMensaje("Debe de tomar una foto");
                return;
            }

            //validar vale
            String vale = ((EditText) findViewById(R.id.edtNumeroVale)).getText().toString();
            // Text made only of spaces counts as an empty voucher.
            if (vale == null || vale.trim().length() == 0) {
                mostrarMensaje("Debe de ingresar un vale");
                return;
            }
        }

        // When offline or busy, the action is dropped without any message.
        if (hayInternet() && !isHaciendoRest()) {
            try {
                // The flag is set before the task starts so the scroll listener and the buttons
                // can't start a second update in the meantime.
                setHaciendoRest(true);

                // The automatic read mark shows only the indeterminate indicator, while button
                // actions show the progress dialog; onPostExecute hides both.
                if (estado == ESTADO_ASIGNADO) {
                    mostrarTiempoIndeterminado();
                } else {
                    mostrarDialogoProgreso();
                }
                //hacemos uso de un nuevo Async creado mas abajo.
                new SendHttpRequestTask().execute();

            } catch (Exception e) {
                // If the task can't be started, the flag and both indicators are reset so the
                // action can be retried.
                hacerLogDebug(e.getMessage());
                setHaciendoRest(false);
                ocultarDialogProgreso();
                ocultarTiempoIndeterminado();
            }
        }
    }

    //creamos un metodo que al hacer clic en el boton de camara, lo llevara a la camaraActivity donde tomara su foto.
    public void clickTomarFoto(View view) {
        Intent takePictureIntent = new Intent(this, CamaraActivity.class);

        try {

            // If creating the file throws, the camera still opens, just without a target path in
            // the extras.
            File f = setUpPhotoFile();
            Bundle data = new Bundle();
            // onActivityResult reads the resulting path back under this same key.
            data.putString("LLAVE_IMAGEN_URL", f.getAbsolutePath());
            takePictureIntent.putExtras(data);

        } catch (IOException e) {
            e.printStackTrace();
        }

        startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO_B);

    }

    //metodo donde formamos el setteo de la foto donde la misma debe ser creada y retornada.
    private File setUpPhotoFile() throws IOException {

        return createImageFile();
    }

    //formamos el nombre de la imagen de forma unica.
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {

        // The timestamp has one-second resolution; createTempFile also adds its own unique part
        // between prefix and suffix, so two photos taken in the same second still get different
        // names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File albumF = getAlbumDir();
        // If getAlbumDir returns null, createTempFile falls back to the default temporary
        // directory.
        return File.createTempFile(imageFileName, "IMG_", albumF);
    }

    //en este metodo abrimos y formamos la ruta donde se almacenara la foto del servicio.
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // The photo folder sits under external storage and is named after the app package.
            storageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getApplicationContext().getPackageName() + "/Files");

            if (storageDir != null) {
                // mkdirs also returns false when the folder already exists, so exists() separates
                // that case from a real failure.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        hacerLogDebug("No se puedo crear el directorio");
                        return null;
                    }
                }
            }

        } else {
            hacerLogDebug("External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ACTION_TAKE_PHOTO_B: {
                // Set whether or not a photo was taken, so cancelling the camera also skips the
                // reload.
                noRefrescar = true;
                if (resultCode == RESULT_OK) {
                    // Replaces any earlier photo path, so only the latest photo is uploaded.
                    urlFoto = data.getExtras().getString("LLAVE_IMAGEN_URL");
                    handleBigCameraPhoto();
                }
                break;
            } // ACTION_TAKE_PHOTO_B

        } // switch
    }

    //metodo cuando se termine de tomar la foto se verifica el path generado y se envia al setPic.
    private void handleBigCameraPhoto() {

        if (urlFoto != null && urlFoto.trim().length() > 0) {
            setPic();
        }

    }

    //carga la foto tomada en el image view.
    private void setPic() {
        hacerLogDebug(urlFoto);
        File file = new File(urlFoto);
        // File.length gives 0 when the file does not exist.
        long tamanio = file.length();
        hacerLogDebug("La foto pesa: " + tamanioEnFormatos(tamanio));

        // The file is decoded at full size; decodeFile returns null for an unreadable file, which
        // leaves the image view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(urlFoto);
        foto.setImageBitmap(bitmap);
    }

    private String tamanioEnFormatos(long tamanio) {
        long tamanioKbs;
        // Integer division truncates, e.g. 2559 bytes gives 2.
        tamanioKbs = (tamanio / 1024);
        return "tama" + (char) 241 + "o en kbs " + tamanioKbs;
    }

    @Override
    protected void onRESTResultado(int codigo, String resultado, int accion) {
        HttpCode codigoRespuesta = HttpCode.forValue(codigo);

        // The busy flag and both indicators are cleared before dispatch, so every branch,
        // including finish on NOT_FOUND, leaves no indicator behind.
        setHaciendoRest(false);
        ocultarTiempoIndeterminado();
        ocultarDialogProgreso();

        switch (codigoRespuesta) {
            case OK:
                // Within OK, the action code passed with the request picks the handler.
                switch (accion) {
                    case ACCION_SERVICIO_BASE:
                        resultadoOKServicio(resultado);
                        break;
                    case ACCION_ACTUALIZAR_ESTADO:
                        resultadoOKActualizar(resultado);
                        break;
                }
                break;
            case FORBIDDEN:
                YaFueDeslogueado();
                break;
            case BAD_REQUEST:
                badRequest(resultado);
                break;
            case NOT_FOUND:
                mostrarMensaje("No hay servicio asociado");
                finish();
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

    private void resultadoOKServicio(String resultado) {
        try {
            // The content is made visible before parsing, so a reply that lacks a key still shows
            // the fields filled before the exception.
            findViewById(R.id.llContenido).setVisibility(View.VISIBLE);
            JSONObject jObject = new JSONObject(resultado);
            //actualizando el estado del servicio
            estado = jObject.getInt("estado");
            switch (estado) {
                case ESTADO_ASIGNADO:
                    //leer
                    llDatosAdicionales.setVisibility(View.GONE);
                    btnAccion.setVisibility(View.GONE);
                    break;
                case ESTADO_LEIDO:
                    //ubicado
                    llDatosAdicionales.setVisibility(View.GONE);
                    btnAccion.setVisibility(View.VISIBLE);
                    btnAccion.setText("Ubicado");
                    break;
                case ESTADO_UBICADO:
                    //en servicio
                    llDatosAdicionales.setVisibility(View.GONE);
                    btnAccion.setVisibility(View.VISIBLE);
                    btnAccion.setText("En servicio");
                    break;
                case ESTADO_EN_SERVICIO:
                    //terminado
                    btnAccion.setVisibility(View.VISIBLE);
                    btnAccion.setText("Terminado");
                    llDatosAdicionales.setVisibility(View.VISIBLE);
                    break;
                case ESTADO_TERMINADO:
                    // finish is requested but the rest of this method still runs and fills the
                    // fields.
                    finish();
                    break;
            }

            idServicioActual = jObject.getString("idServicio");
            idEmpresa = jObject.getString("idEmpresa");

            ((TextView) findViewById(R.id.tvTitulo)).setText("Servicio #" + jObject.getString("idServicio"));
            ((TextView) findViewById(R.id.tvHoraTitulo)).setText(" - " + jObject.getString("fechaAsignado"));
            ((TextView) findViewById(R.id.tvEmpresa)).setText(jObject.getString("empresa"));
            ((TextView) findViewById(R.id.tvUsuario)).setText(jObject.getString("usuario"));
            ((TextView) findViewById(R.id.tvOrigen)).setText(jObject.getString("origen"));
            ((TextView) findViewById(R.id.tvReferenciaOrigen)).setText(jObject.getString("referenciaOrigen"));
            ((TextView) findViewById(R.id.tvTelefono)).setText(jObject.getString("telefono"));
            ((TextView) findViewById(R.id.tvDestino)).setText(jObject.getString("destino"));
            ((TextView) findViewById(R.id.tvReferenciaDestino)).setText(jObject.getString("referenciaDestino"));
            ((TextView) findViewById(R.id.tvOtrosDestinos)).setText(jObject.getString("otrosDestinos"));
            ((TextView) findViewById(R.id.tvHoraServicio)).setText(jObject.getString("horaServicio"));
            ((TextView) findViewById(R.id.tvTipoPago)).setText(jObject.getString("tipoPago"));
            ((TextView) findViewById(R.id.tvTarifa)).setText(jObject.getString("tarifa"));
            ((TextView) findViewById(R.id.tvEspera)).setText(jObject.getString("espera"));
            ((TextView) findViewById(R.id.tvGastos)).setText(jObject.getString("gastos"));
            ((TextView) findViewById(R.id.tvTotal)).setText(jObject.getString("total"));
            ((TextView) findViewById(R.id.tvDesvio)).setText(jObject.getString("desvio"));
            ((TextView) findViewById(R.id.tvHoraInicio)).setText(jObject.getString("fechaInicio"));
            ((TextView) findViewById(R.id.tvHoraUbicado)).setText(jObject.getString("fechaUbicado"));
            ((TextView) findViewById(R.id.tvNota)).setText(jObject.getString("nota"));
            ((TextView) findViewById(R.id.tvNotaServicio)).setText(jObject.getString("notaServicio"));
            setTitle("Servicio Base - " + jObject.getString("estadoNombre"));

            // Read after the texts and used later by realizarAccion to decide whether a photo and
            // voucher are needed.
            tipoPago = jObject.getString("tipoPago");

            //extrayendo datos de la base de mapa

            if (!jObject.isNull("latitud")) {
                // isNull is also true for a missing key, so absent coordinates keep their previous
                // values.
                latitud = jObject.getDouble("latitud");
            }
            if (!jObject.isNull("longitud")) {
                longitud = jObject.getDouble("longitud");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the state returned after an update; if the reply can't be parsed, estado keeps its
     * previous value and the switch redraws for that state.
     */
    private void resultadoOKActualizar(String resultado) {
        try {
            JSONObject jObject = new JSONObject(resultado);
            //actualizando el estado del servicio
            estado = jObject.getInt("estado");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (estado) {
            // A state of 0 means the service no longer exists, and the screen closes.
            case 0:
                mostrarMensaje("El servicio ya no existe");
                btnAccion.setVisibility(View.GONE);
                estado = 0;
                finish();
                break;
            case ESTADO_ASIGNADO:
                //leer
                btnAccion.setVisibility(View.GONE);
                llDatosAdicionales.setVisibility(View.GONE);
                setTitle("Servicio Base - Asignado");
                break;
            case ESTADO_LEIDO:
                //ubicado
                mostrarMensaje("Se actualizo al estado le" + (char) 237 + "do");
                btnAccion.setVisibility(View.VISIBLE);
                btnAccion.setText("Ubicado");
                setTitle("Servicio Base - Le" + (char) 237 + "do");
                break;
            case ESTADO_UBICADO:
                //en servicio
                mostrarMensaje("Se actualizo al estado ubicado");
                setTitle("Servicio Base - Ubicado");
                btnAccion.setVisibility(View.VISIBLE);
                btnAccion.setText("En servicio");
                break;
            case ESTADO_EN_SERVICIO:
                //terminado
                mostrarMensaje("Se actualizo al estado en servicio");
                setTitle("Servicio Base - En servicio");
                llDatosAdicionales.setVisibility(View.VISIBLE);
                btnAccion.setText("Terminado");
                btnAccion.setVisibility(View.VISIBLE);
                break;
            case ESTADO_TERMINADO:
                setTitle("Servicio Base - Terminado");
                // The message is shown before finish closes the screen.
                mostrarMensaje("Se dio por terminado el servicio");
                llDatosAdicionales.setVisibility(View.GONE);
                btnAccion.setVisibility(View.GONE);
                finish();
                break;
        }
    }

    /**
     * Runs the state update off the main thread. It reads estado, urlFoto, the ids and the two
     * text fields, and hands back an HttpResult, or null on failure, to onPostExecute.
     */
    private class SendHttpRequestTask extends AsyncTask<Void, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Void... params) {

            File archivo = null;
            byte[] byteFoto = null;

            // The photo is attached whenever a path exists, in any state. It is re-encoded as JPEG
            // at quality 70 so the upload is smaller than the camera file. A photo that can't be
            // decoded sends nothing and gives the same null result as a failed request.
            if (urlFoto != null && urlFoto.trim().length() > 0) {
                //cargar imagen y comprimir
                archivo = new File(urlFoto);
                Bitmap bitmap = BitmapFactory.decodeFile(archivo.getAbsolutePath());
                if (bitmap == null) {
                    return null;
                }

                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70 /* Ratio de compresion */, blob);

                long tamanio = blob.size();
                hacerLogDebug("La foto comprimida pesa: " + tamanioEnFormatos(tamanio));

                // Only the compressed bytes are sent; the file itself is used just for its name.
                byteFoto = blob.toByteArray();

                try {
                    blob.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Any state outside 2 to 5 leaves 0 as the value sent.
            int estadoEnviar = 0;
            switch (estado) {
                //estado que se enviara para actualizar
                case ESTADO_ASIGNADO:
                    //leido 2 > 3
                    estadoEnviar = ESTADO_LEIDO;
                    break;
                case ESTADO_LEIDO:
                    //ubicado 3 > 4
                    estadoEnviar = ESTADO_UBICADO;
                    break;
                case ESTADO_UBICADO:
                    //en servicio 4 > 5
                    estadoEnviar = ESTADO_EN_SERVICIO;
                    break;
                case ESTADO_EN_SERVICIO:
                    //terminado 5 > 6
                    estadoEnviar = ESTADO_TERMINADO;
                    break;
            }
            HttpResult resultado;
            try {
                String url = BaseApplication.obtenerDominio() + "cambiarEstado.php?token=" + obtenerTokenDeAcceso() + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
                HttpClientFile httpC = new HttpClientFile(url);
                httpC.connectForMultipart();

                // The voucher and extra data are sent in every state, even when empty.
                httpC.addFormPart("vale", ((EditText) findViewById(R.id.edtNumeroVale)).getText().toString());
                httpC.addFormPart("estado", String.valueOf(estadoEnviar));
                httpC.addFormPart("otros", ((EditText) findViewById(R.id.edtOtrosDatos)).getText().toString());
                // archivo is non-null only when the photo decoded, so byteFoto is filled here; the
                // service id goes as the file name with the company id.
                if (archivo != null) {
                    // The multipart file name is the local file's name.
                    httpC.addFilePart("archivo", archivo.getName(), byteFoto);
                    httpC.addFormPart("nombreArchivo", idServicioActual);
                    httpC.addFormPart("idEmpresa", idEmpresa);
                }

                httpC.finishMultipart();

                resultado = httpC.getResponse();

            } catch (Exception t) {
                t.printStackTrace();
                // Any exception while building or sending becomes a null result, which
                // onPostExecute reports like an undecodable photo.
                resultado = null;
            }

            return resultado;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // The flag and indicators are cleared first, as in onRESTResultado, so a new action
            // can start right away.
            setHaciendoRest(false);
            ocultarDialogProgreso();
            ocultarTiempoIndeterminado();

            // A null result means the photo couldn't be decoded or the request threw in
            // doInBackground.
            if (result == null) {
                mostrarMensaje("Foto no enviada, por favor revise su conexion a internet e intente de nuevo");
            } else {
                hacerLogDebug("status respuesta" + result.getStatusCode());
                hacerLogDebug(" respuesta" + result.getData());
                // Only OK, ERROR and FORBIDDEN are acted on; any other status code is only logged.
                if (result.getStatusCode() == HttpCode.OK.getCode()) {
                    // OK replies go straight to resultadoOKActualizar, not through
                    // onRESTResultado.
                    resultadoOKActualizar(result.getData());
                } else if (result.getStatusCode() == HttpCode.ERROR.getCode()) {
                    manejarErrorGenerico("ERROR");
                } else if (result.getStatusCode() == HttpCode.FORBIDDEN.getCode()) {
                    YaFueDeslogueado();
                }
            }

        }
    }
}
