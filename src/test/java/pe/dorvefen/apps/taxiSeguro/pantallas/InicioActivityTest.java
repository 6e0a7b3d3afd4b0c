/*
 * Drives the driver dashboard screen against scripted server replies. Setup signs in and stores
 * four custom messages. abrirInicio loads dashboard.php and waits until the driver's name is
 * shown. The tests then cover the shown data, sending messages through mensaje.php, ending the
 * shift through fin.php, opening the base service through servicio.php, error routing by status,
 * and startup from a notification. The spinner lists only the stored messages whose code matches
 * the driver's estado, so the same four rows show as different subsets in each test.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pe.dorvefen.apps.taxiSeguro.PruebaBase;
import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.datos.daos.MensajePersonalizadoDao;
import pe.dorvefen.apps.taxiSeguro.datos.entidades.MensajePersonalizado;
import pe.dorvefen.apps.taxiSeguro.datos.proveedor.TaxistaOpenHelper;

public class InicioActivityTest extends PruebaBase {

    /**
     * The toast expected for every failure in the cases below except a 400.
     */
    private static final String ERROR_GENERICO = "Ocurrió un error, por favor intente de nuevo";

    @Before
    public void prepararSesionYMensajes() {
        iniciarSesion();
        MensajePersonalizadoDao dao = new MensajePersonalizadoDao(new TaxistaOpenHelper(RuntimeEnvironment.getApplication()));
        // Codes match estado values. ENSE has two entries, so that state lists both.
        String[][] mensajes = {{"LIBR", "Libre en zona"}, {"ASIG", "Voy en camino"}, {"ENSE", "Pasajero a bordo"}, {"ENSE", "Cambio de destino"}};
        for (String[] m : mensajes) {
            MensajePersonalizado mensaje = new MensajePersonalizado();
            mensaje.setCodigo(m[0]);
            mensaje.setContenido(m[1]);
            dao.crear(mensaje);
        }
    }

    /**
     * Builds a dashboard reply. A null mensajeTaxista becomes JSON null, and the screen then hides
     * llMensajeTaxistaContenedor, as the first test expects.
     */
    private static String dashboard(String estado, boolean tieneServicio, String mensajeTaxista) {
        return "{\"mensajeDelDia\":{\"mensaje\":\"Desvío en la Av. Arequipa\",\"fecha\":\"16/12/2026\"},"
                + "\"taxista\":{\"nombreCompleto\":\"Juan Pérez\",\"codigo\":\"T001\",\"estado\":\"" + estado + "\",\"tieneServicio\":" + tieneServicio + "},"
                + "\"mensajePersonalizado\":{\"mensaje\":" + (mensajeTaxista == null ? "null" : "\"" + mensajeTaxista + "\"") + ",\"fecha\":\"15/12/2026\"}}";
    }

    private InicioActivity abrirInicio(String dashboard) throws Exception {
        responder("dashboard.php", 200, dashboard);
        InicioActivity inicio = abrir(InicioActivity.class, null);
        // Loading is asynchronous, so a non-empty name is the sign that the reply has been
        // applied.
        esperar(() -> texto(inicio, R.id.tvNombreCompleto).length() > 0);
        return inicio;
    }

    /**
     * Concatenates every entry followed by a bar. For example, a placeholder plus two messages
     * gives "Seleccione un mensaje|A|B|".
     */
    private static String spinner(InicioActivity inicio) {
        Spinner spinner = inicio.findViewById(R.id.spnMensajes);
        StringBuilder elementos = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            elementos.append(spinner.getItemAtPosition(i)).append('|');
        }
        return elementos.toString();
    }

    @Test
    public void elTableroMuestraLosDatosDelTaxistaYOfreceAbrirElServicio() throws Exception {
        InicioActivity inicio = abrirInicio(dashboard("ENSE", true, null));

        // Element 1 of the recorded request holds the form fields: session token and device UUID.
        assertEquals("token=tk1&equipo=" + BaseApplication.getUuid(), peticion("dashboard.php")[1]);
        assertEquals("Juan Pérez", texto(inicio, R.id.tvNombreCompleto));
        assertEquals("T001", texto(inicio, R.id.tvCodigoTaxista));
        assertEquals("ENSE", texto(inicio, R.id.tvEstadoTaxista));
        assertEquals("Desvío en la Av. Arequipa", texto(inicio, R.id.tvMensajeDelDia));
        assertEquals(View.GONE, inicio.findViewById(R.id.llMensajeTaxistaContenedor).getVisibility());
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.llBotonLibre).getVisibility());
        // Under ENSE, only the two ENSE messages follow the placeholder.
        assertEquals("Seleccione un mensaje|Pasajero a bordo|Cambio de destino|", spinner(inicio));
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Servicio Base asociado", shadowOf(dialogo).getTitle());
        // With tieneServicio true, a dialog appears; accepting it starts ServicioActivity for a
        // result.
        confirmar();
        assertEquals(ServicioActivity.class.getName(), shadowOf(inicio).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Menu item 1 reloads the dashboard, which makes a second request.
        shadowOf(inicio).clickMenuItem(1);
        esperar(() -> cuantas("dashboard.php") == 2);
        assertEquals(2, cuantas("dashboard.php"));
    }

    @Test
    public void abreElMensajeDelDiaYElMensajeParaElTaxista() throws Exception {
        InicioActivity inicio = abrirInicio(dashboard("ASIG", false, "Recoja sus vales"));
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.llMensajeTaxistaContenedor).getVisibility());
        assertEquals(View.GONE, inicio.findViewById(R.id.llBotonLibre).getVisibility());

        // The click handlers are called with a null view. Each one starts MensajeActivity for a
        // result carrying title, date and content.
        inicio.clickMensajeDelDia(null);
        MensajeActivity mensaje = abrir(MensajeActivity.class, shadowOf(inicio).getNextStartedActivityForResult().intent);
        assertEquals("Mensaje del día", texto(mensaje, R.id.tvTitulo));
        assertEquals("16/12/2026", texto(mensaje, R.id.tvMensajeFecha));
        assertEquals("Desvío en la Av. Arequipa", texto(mensaje, R.id.tvMensajeContenido));

        inicio.clickMensajeParaTaxista(null);
        mensaje = abrir(MensajeActivity.class, shadowOf(inicio).getNextStartedActivityForResult().intent);
        assertEquals("Mensaje para el taxista", texto(mensaje, R.id.tvTitulo));
        assertEquals("Recoja sus vales", texto(mensaje, R.id.tvMensajeContenido));
    }

    @Test
    public void enviaUnMensajeEscritoOElegidoYRechazaElVacio() throws Exception {
        InicioActivity inicio = abrirInicio(dashboard("ENSE", false, null));
        responder("mensaje.php", 200, "{}");

        // An empty field is refused with a toast before any request is made.
        inicio.clickEnviarMensaje(null);
        assertEquals("Debe de ingresar un mensaje", ShadowToast.getTextOfLatestToast());
        assertNull(peticion("mensaje.php"));

        escribir(inicio, R.id.edtMensaje, "Hola central");
        inicio.clickEnviarMensaje(null);
        // Waiting for isHaciendoRest to turn false keeps the toast and field checks from running
        // before the call completes.
        esperar(() -> peticion("mensaje.php") != null && !inicio.isHaciendoRest());
        assertEquals("Hola central", new JSONObject(peticion("mensaje.php")[2]).getString("mensaje"));
        assertEquals("token=tk1&equipo=" + BaseApplication.getUuid(), peticion("mensaje.php")[1]);
        assertEquals("Su mensaje enviado correctamente", ShadowToast.getTextOfLatestToast());
        // A successful send clears the text field.
        assertEquals("", texto(inicio, R.id.edtMensaje));

        ((Spinner) inicio.findViewById(R.id.spnMensajes)).setSelection(2);
        // Selecting index 2 copies that message into the text field once the selection callback
        // has run.
        correr();
        assertEquals("Cambio de destino", texto(inicio, R.id.edtMensaje));
        inicio.clickEnviarMensaje(null);
        esperar(() -> cuantas("mensaje.php") == 2 && !inicio.isHaciendoRest());
        assertEquals("Cambio de destino", new JSONObject(peticion("mensaje.php")[2]).getString("mensaje"));
    }

    @Test
    public void libreEnCincoMinutosEnviaLibre5TrasConfirmar() throws Exception {
        InicioActivity inicio = abrirInicio(dashboard("ENSE", false, null));
        responder("mensaje.php", 200, "{}");

        // btnLibre asks for confirmation, then sends the fixed text LIBRE5.
        inicio.findViewById(R.id.btnLibre).performClick();
        confirmar();

        assertEquals("Su mensaje enviado correctamente", esperarToast());
        assertEquals("LIBRE5", new JSONObject(peticion("mensaje.php")[2]).getString("mensaje"));
    }

    /**
     * Runs the shift-end flow: confirm the question, type the mileage into the follow-up dialog's
     * edit box, then confirm again. Resetting toasts first keeps a stale toast from satisfying a
     * check.
     */
    private void finDeTurno(InicioActivity inicio, String kilometraje) {
        ShadowToast.reset();
        inicio.clickFinServicio(null);
        confirmar();
        AlertDialog pedido = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pedido).getView()).setText(kilometraje);
        confirmar();
    }

    @Test
    public void finDeTurnoCierraLaSesionSoloConSuceso() throws Exception {
        InicioActivity inicio = abrirInicio(dashboard("LIBR", false, null));

        // A mileage of 0 is refused locally, with no request.
        finDeTurno(inicio, "0");
        assertEquals("Debe de ingresar un kilometraje", ShadowToast.getTextOfLatestToast());
        assertNull(peticion("fin.php"));

        responder("fin.php", 200, "{\"suceso\":false}");
        // suceso false keeps the stored token. The mileage is sent as a JSON integer.
        finDeTurno(inicio, "1650");
        assertEquals("Por el momento no es posible cerrar el turno, vuelva a intentarlo más adelante", esperarToast());
        assertEquals(1650, new JSONObject(peticion("fin.php")[2]).getInt("kilometraje"));
        assertEquals("tk1", preferencias().getString("LLAVE_TOKEN", ""));

        responder("fin.php", 200, "{\"suceso\":true}");
        // suceso true clears the token, finishes the screen and starts LoginActivity.
        finDeTurno(inicio, "1650");
        esperar(inicio::isFinishing);
        assertEquals("", preferencias().getString("LLAVE_TOKEN", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void servicioBaseAbreElServicioOVuelveALibreSinServicio() throws Exception {
        InicioActivity inicio = abrirInicio(dashboard("ASIG", false, null));
        // Under ASIG, only the ASIG message is offered.
        assertEquals("Seleccione un mensaje|Voy en camino|", spinner(inicio));

        // An estado of 2 from servicio.php opens ServicioActivity for a result.
        responder("servicio.php", 200, "{\"estado\":2}");
        inicio.clickServicioBase(null);
        esperar(() -> shadowOf(inicio).peekNextStartedActivityForResult() != null);
        assertEquals(ServicioActivity.class.getName(), shadowOf(inicio).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A 404 means there is no base service. The screen switches its state to LIBR and refills
        // the spinner with the LIBR message.
        responder("servicio.php", 404, "{}");
        inicio.clickServicioBase(null);
        assertEquals("No existe ningun servicio base asignado", esperarToast());
        assertEquals("LIBR", texto(inicio, R.id.tvEstadoTaxista));
        assertEquals("Seleccione un mensaje|Libre en zona|", spinner(inicio));
    }

    @Test
    public void lasRespuestasDeErrorSeEnrutanPorCodigo() throws Exception {
        InicioActivity inicio = abrirInicio(dashboard("LIBR", false, null));

        // Each row is status, reply body and expected toast. A 400 shows the server's mensaje when
        // present and a data error otherwise, while 404, 500, the CORTAR case and 302 all give the
        // generic error.
        String[][] casos = {{"400", "{\"mensaje\":\"Mensaje muy largo\"}", "Mensaje muy largo"},
                {"400", "{}", "Datos incorrectos, por favor revise e intente de nuevo"},
                {"404", "{}", ERROR_GENERICO}, {"500", "", ERROR_GENERICO}, {"" + CORTAR, "", ERROR_GENERICO},
                {"302", "", ERROR_GENERICO}};
        for (String[] caso : casos) {
            ShadowToast.reset();
            responder("mensaje.php", Integer.parseInt(caso[0]), caso[1]);
            escribir(inicio, R.id.edtMensaje, "Hola");
            inicio.clickEnviarMensaje(null);
            // The status is the assertion message, so a failure names its case.
            assertEquals(caso[0], caso[2], esperarToast());
        }

        // A 403 on reload ends the session: the token is cleared, the screen finishes and
        // LoginActivity starts with a cleared task.
        responder("dashboard.php", 403, "{}");
        shadowOf(inicio).clickMenuItem(1);
        esperar(inicio::isFinishing);
        assertEquals("", preferencias().getString("LLAVE_TOKEN", ""));
        Intent login = shadowOf(inicio).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void unaNotificacionDeServicioAbreElServicioSinCargarElTablero() throws Exception {
        responder("dashboard.php", 200, dashboard("LIBR", false, null));

        // With notification type 2, the screen opens ServicioActivity at once and does not load
        // the dashboard.
        InicioActivity inicio = abrir(InicioActivity.class, new Intent().putExtra("LLAVE_TIPO_NOTIFICACION", 2));
        assertEquals(ServicioActivity.class.getName(), shadowOf(inicio).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The pause and correr give a stray dashboard request time to be recorded before the zero
        // count.
        Thread.sleep(300);
        correr();
        assertEquals(0, cuantas("dashboard.php"));

        // Type 3 opens no other screen and loads the dashboard as usual.
        InicioActivity mensaje = abrir(InicioActivity.class, new Intent().putExtra("LLAVE_TIPO_NOTIFICACION", 3));
        assertNull(shadowOf(mensaje).getNextStartedActivityForResult());
        esperar(() -> cuantas("dashboard.php") == 1);
        assertEquals(1, cuantas("dashboard.php"));
    }
}
