/*
 * Checks device registration. registrar opens LoginActivity, follows btnRegistrar into
 * RegistrarActivity, fills name and password, and submits to registrar.php. Success must store the
 * name, so that a later LoginActivity shows it in its title and hides its registration button. A
 * rejected password leaves the device unregistered, and a retry must send the same notification
 * token.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pe.dorvefen.apps.taxiSeguro.PruebaBase;
import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;

public class RegistrarActivityTest extends PruebaBase {

    private RegistrarActivity registrar(String password) {
        LoginActivity login = abrir(LoginActivity.class, null);
        login.findViewById(R.id.btnRegistrar).performClick();
        // The intent LoginActivity started is handed to a new RegistrarActivity, because the test
        // opens each screen itself.
        RegistrarActivity registrar = abrir(RegistrarActivity.class, shadowOf(login).getNextStartedActivity());
        escribir(registrar, R.id.edtNombre, "Movil 7");
        escribir(registrar, R.id.edtPassword, password);
        registrar.findViewById(R.id.btnRegistrar).performClick();
        return registrar;
    }

    @Test
    public void registraElEquipoYElLoginMuestraSuNombre() throws Exception {
        responder("registrar.php", 200, "{}");

        registrar("central2026");

        assertEquals("Dispositivo guardado correctamente", esperarToast());
        JSONObject enviado = new JSONObject(peticion("registrar.php")[2]);
        assertEquals("Movil 7", enviado.getString("nombre"));
        assertEquals("central2026", enviado.getString("password"));
        assertEquals(BaseApplication.getUuid(), enviado.getString("uuid"));
        // A notification token must be obtained and sent with the request.
        assertFalse(enviado.getString("tokenNotificacion").isEmpty());
        LoginActivity login = abrir(LoginActivity.class, null);
        assertEquals("Ingreso - Movil 7", login.getTitle().toString());
        assertEquals(View.GONE, login.findViewById(R.id.btnRegistrar).getVisibility());
    }

    @Test
    public void contrasenaIncorrectaMuestraElMensajeYReusaElTokenDeNotificacion() throws Exception {
        responder("registrar.php", 400, "{\"mensaje\":\"Contraseña incorrecta\"}");
        RegistrarActivity registrar = registrar("mala");
        assertEquals("Contraseña incorrecta", esperarToast());
        // LLAVE_EQUIPO_REGISTRADO stays empty after a failed registration.
        assertEquals("", preferencias().getString("LLAVE_EQUIPO_REGISTRADO", ""));
        String token = new JSONObject(peticion("registrar.php")[2]).getString("tokenNotificacion");

        ShadowToast.reset();
        registrar.findViewById(R.id.btnRegistrar).performClick();
        esperarToast();

        // Two requests show that the retry reached the server, carrying the same token as the
        // first.
        assertEquals(2, cuantas("registrar.php"));
        assertEquals(token, new JSONObject(peticion("registrar.php")[2]).getString("tokenNotificacion"));
    }
}
