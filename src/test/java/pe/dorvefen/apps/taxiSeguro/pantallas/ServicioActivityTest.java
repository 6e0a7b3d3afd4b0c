/*
 * Runs the service screen under Robolectric. Each test first opens the screen with a service JSON
 * given as the reply to servicio.php, then moves it through its states and checks titles, toasts
 * and the multipart fields posted to cambiarEstado.php. servicio varies only the state, payment
 * type and latitude. campo reads one field back from the last posted body, and avanzar bundles one
 * reply, the action click and the confirmation into a single step. The tests cover the
 * step-by-step advance, finishing by cash or by voucher, photo capture through CamaraActivity, the
 * map dialog and the failure replies. A session is started before every test.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

import pe.dorvefen.apps.taxiSeguro.PruebaBase;
import pe.dorvefen.apps.taxiSeguro.R;

public class ServicioActivityTest extends PruebaBase {

    @Before
    public void prepararSesion() {
        iniciarSesion();
    }

    /**
     * latitud goes into the JSON unquoted, so it must be a number or the word null. When it is
     * "null", longitud is null too, which gives a service with no coordinates. Otherwise longitud
     * is fixed at -76.9772.
     */
    private static String servicio(int estado, String tipoPago, String latitud) {
        return "{\"estado\":" + estado + ",\"idServicio\":\"1001\",\"idEmpresa\":\"15\",\"fechaAsignado\":\"16/12/2026 08:10\","
                + "\"empresa\":\"Minera del Sur\",\"usuario\":\"Carlos Díaz\",\"origen\":\"Av. Javier Prado 4200\",\"referenciaOrigen\":\"Frente al parque\","
                + "\"telefono\":\"999111222\",\"destino\":\"Aeropuerto\",\"referenciaDestino\":\"Llegadas\",\"otrosDestinos\":\"\",\"horaServicio\":\"08:30\","
                + "\"tipoPago\":\"" + tipoPago + "\",\"tarifa\":\"60.00\",\"espera\":\"0.00\",\"gastos\":\"5.00\",\"total\":\"65.00\",\"desvio\":\"0.00\","
                + "\"fechaInicio\":\"\",\"fechaUbicado\":\"\",\"nota\":\"Letrero\",\"notaServicio\":\"Dos maletas\",\"estadoNombre\":\"Estado " + estado + "\","
                + "\"latitud\":" + latitud + ",\"longitud\":" + (latitud.equals("null") ? "null" : "-76.9772") + "}";
    }

    private ServicioActivity abrirServicio(String servicio) throws Exception {
        responder("servicio.php", 200, servicio);
        ServicioActivity actividad = abrir(ServicioActivity.class, null);
        // Returns only once the title view has text, which is the point where the reply has been
        // drawn.
        esperar(() -> texto(actividad, R.id.tvTitulo).length() > 0);
        return actividad;
    }

    /** Multipart field value sent in the last cambiarEstado.php request, or null. */
    private String campo(String nombre) {
        // Element 2 of what peticion returns is read as the request body.
        String cuerpo = peticion("cambiarEstado.php")[2];
        // Finds the part by its name header. The closing quote stops a name like "vale" from
        // matching a longer name that starts with it.
        int inicio = cuerpo.indexOf("name=\"" + nombre + "\"");
        if (inicio < 0) {
            return null;
        }
        // The value starts after the blank line that ends the part headers; the +4 skips
        // "\r\n\r\n". It ends at the next CRLF. For example, a header with name="estado", then
        // \r\n\r\n, then 3\r\n, yields "3". An empty part yields "", while a part that is absent
        // yields null.
        inicio = cuerpo.indexOf("\r\n\r\n", inicio) + 4;
        return cuerpo.substring(inicio, cuerpo.indexOf("\r\n", inicio));
    }

    private String avanzar(ServicioActivity actividad, int estadoRespuesta) throws Exception {
        // Clears earlier toasts so the toast returned belongs to this step only.
        ShadowToast.reset();
        responder("cambiarEstado.php", 200, "{\"estado\":" + estadoRespuesta + "}");
        actividad.clickAccion(null);
        confirmar();
        return esperarToast();
    }

    @Test
    public void elServicioAvanzaPasoAPasoYTerminarPideFotoYVale() throws Exception {
        ServicioActivity actividad = abrirServicio(servicio(2, "VALE", "-12.0864"));
        assertEquals("Servicio Base - Estado 2", actividad.getTitle().toString());
        assertEquals("Servicio #1001", texto(actividad, R.id.tvTitulo));
        assertEquals(" - 16/12/2026 08:10", texto(actividad, R.id.tvHoraTitulo));
        assertEquals("Av. Javier Prado 4200", texto(actividad, R.id.tvOrigen));
        assertEquals("Dos maletas", texto(actividad, R.id.tvNotaServicio));
        // In state 2 the action button is hidden, so that state moves forward by scrolling, not by
        // a click.
        assertEquals(View.GONE, actividad.findViewById(R.id.btnAccion).getVisibility());

        // The reply is set before the scroll because the scroll itself sends the change to state
        // 3.
        responder("cambiarEstado.php", 200, "{\"estado\":3}");
        ScrollView scroll = actividad.findViewById(R.id.scrollPrincipal);
        scroll.scrollTo(0, 100);
        // dispatchOnScrollChanged is not public, so reflection calls it to make the screen's
        // scroll listener run.
        Method avisar = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        avisar.setAccessible(true);
        avisar.invoke(scroll.getViewTreeObserver());
        assertEquals("Se actualizo al estado leído", esperarToast());
        assertEquals("3", campo("estado"));
        assertEquals("Servicio Base - Leído", actividad.getTitle().toString());
        assertEquals("Ubicado", texto(actividad, R.id.btnAccion));

        assertEquals("Se actualizo al estado ubicado", avanzar(actividad, 4));
        assertEquals("4", campo("estado"));
        assertEquals("Se actualizo al estado en servicio", avanzar(actividad, 5));
        assertEquals("5", campo("estado"));
        assertEquals("Terminado", texto(actividad, R.id.btnAccion));
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.llDatosAdicionales).getVisibility());

        // With VALE payment and no photo, finishing is refused before any request goes out. The
        // three requests counted are those for states 3, 4 and 5.
        assertEquals("Debe de tomar una foto", avanzar(actividad, 6));
        assertEquals(3, cuantas("cambiarEstado.php"));
        assertFalse(actividad.isFinishing());
    }

    @Test
    public void enEfectivoTerminaSinFotoNiVale() throws Exception {
        ServicioActivity actividad = abrirServicio(servicio(5, "efec", "-12.0864"));

        // Paying "efec" from state 5 sends state 6 with an empty vale and no archivo part, then
        // closes the screen.
        assertEquals("Se dio por terminado el servicio", avanzar(actividad, 6));

        assertEquals("6", campo("estado"));
        assertEquals("", campo("vale"));
        assertEquals(null, campo("archivo"));
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void laFotoDelValeSeTomaSeMuestraYSeEnviaAlTerminar() throws Exception {
        ServicioActivity actividad = abrirServicio(servicio(5, "VALE", "-12.0864"));

        actividad.clickTomarFoto(null);
        Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
        String ruta = pedido.getStringExtra(CamaraActivity.LLAVE_IMAGEN_URL);
        Camera.open().getParameters().set("picture-size-values", "640x480,2592x1944,4160x3120");
        CamaraActivity camara = abrir(CamaraActivity.class, pedido);
        SurfaceView superficie = (SurfaceView) ((LinearLayout) camara.findViewById(R.id.camera_contenedor)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(superficie).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks by itself, so they are fired by hand with a
        // 640x480 surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        assertEquals(2592, Camera.open().getParameters().getPictureSize().width);
        // After menu item 3000 the camera must finish with RESULT_OK, return the same path it was
        // given, and have written a file there.
        shadowOf(camara).clickMenuItem(3000);
        assertTrue(camara.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camara).getResultCode());
        assertEquals(ruta, shadowOf(camara).getResultIntent().getStringExtra(CamaraActivity.LLAVE_IMAGEN_URL));
        assertTrue(new File(ruta).exists());

        // Hands the camera's result back to the service screen, which then shows the photo and
        // lets a tap open it in the "IMAGE_FOTO" dialog.
        shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, shadowOf(camara).getResultIntent());
        assertNotNull(((ImageView) actividad.findViewById(R.id.imgFoto)).getDrawable());
        actividad.findViewById(R.id.imgFoto).performClick();
        correr();
        DialogFragment foto = (DialogFragment) actividad.getFragmentManager().findFragmentByTag("IMAGE_FOTO");
        assertEquals("Foto tomada", ((TextView) foto.getView().findViewById(R.id.tvTitulo)).getText().toString());
        foto.dismiss();
        correr();

        // A photo alone is not enough: an empty voucher still blocks finishing.
        assertEquals("Debe de ingresar un vale", avanzar(actividad, 6));
        escribir(actividad, R.id.edtNumeroVale, "V-555");
        assertEquals("Se dio por terminado el servicio", avanzar(actividad, 6));
        assertEquals("V-555", campo("vale"));
        // nombreArchivo carries the service id 1001 and idEmpresa carries 15, both taken from the
        // JSON. The file part is named after the photo file.
        assertEquals("1001", campo("nombreArchivo"));
        assertEquals("15", campo("idEmpresa"));
        assertTrue(peticion("cambiarEstado.php")[2].contains("filename=\"" + new File(ruta).getName() + "\""));
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void unaFotoQueNoSeLeeNoSeEnviaYSeAvisa() throws Exception {
        ServicioActivity actividad = abrirServicio(servicio(4, "VALE", "-12.0864"));
        actividad.clickTomarFoto(null);
        Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
        // With invalid image data refused, the returned photo cannot be read. The request intent
        // is passed back as its own result.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, pedido);

        // The unreadable photo blocks the move from state 4, giving the connection toast, and no
        // request is sent.
        assertEquals("Foto no enviada, por favor revise su conexion a internet e intente de nuevo", avanzar(actividad, 5));
        assertEquals(0, cuantas("cambiarEstado.php"));
        assertFalse(actividad.isFinishing());
    }

    @Test
    public void elMapaMuestraElPuntoDeOrigenOAvisaSinCoordenadas() throws Exception {
        ServicioActivity actividad = abrirServicio(servicio(3, "VALE", "-12.0864"));
        // Menu item 2 opens the map. Its image path centers on latitude then longitude, as
        // "center=-12.0864,-76.9772".
        shadowOf(actividad).clickMenuItem(2);
        correr();
        DialogFragment mapa = (DialogFragment) actividad.getFragmentManager().findFragmentByTag("IMAGE_DIALOG");
        assertEquals("Ubicación en el mapa", ((TextView) mapa.getView().findViewById(R.id.tvTitulo)).getText().toString());
        assertTrue(mapa.getArguments().getString("LLAVE_RUTA_IMAGEN").contains("center=-12.0864,-76.9772"));

        ServicioActivity sinCoordenadas = abrirServicio(servicio(3, "VALE", "null"));
        ShadowToast.reset();
        shadowOf(sinCoordenadas).clickMenuItem(2);
        assertEquals("No existe un mapa del lugar de origen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinServicioCierraYConTokenVencidoSaleAlLogin() throws Exception {
        // A 404 for servicio.php closes the screen with a toast.
        responder("servicio.php", 404, "{}");
        ServicioActivity sinServicio = abrir(ServicioActivity.class, null);
        assertEquals("No hay servicio asociado", esperarToast());
        assertTrue(sinServicio.isFinishing());

        ServicioActivity actividad = abrirServicio(servicio(3, "VALE", "-12.0864"));
        // A reply whose estado is 0 ends the screen as a service that no longer exists.
        assertEquals("El servicio ya no existe", avanzar(actividad, 0));
        assertTrue(actividad.isFinishing());

        actividad = abrirServicio(servicio(3, "VALE", "-12.0864"));
        // CORTAR is given in place of a status. It produces the same toast as an unreadable photo.
        responder("cambiarEstado.php", CORTAR, "");
        ShadowToast.reset();
        actividad.clickAccion(null);
        confirmar();
        assertEquals("Foto no enviada, por favor revise su conexion a internet e intente de nuevo", esperarToast());

        // A 403 clears the stored token and starts LoginActivity.
        responder("cambiarEstado.php", 403, "{}");
        actividad.clickAccion(null);
        confirmar();
        // actividad is reassigned, so it is not effectively final. It is copied to a local that
        // never changes so it can serve as a method reference.
        ServicioActivity vencida = actividad;
        esperar(vencida::isFinishing);
        assertEquals("", preferencias().getString("LLAVE_TOKEN", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }
}
