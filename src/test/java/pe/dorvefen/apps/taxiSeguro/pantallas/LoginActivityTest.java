/*
 * Checks the sign-in screen, where ingresar types a code and mileage and taps btnIngresar. The
 * tests cover a successful login that stores the token and opens InicioActivity. They also cover
 * local refusal of a blank code or a mileage that is zero or not a number. Finally, server errors
 * must become toasts without storing any token.
 */
package pe.dorvefen.apps.taxiSeguro.pantallas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pe.dorvefen.apps.taxiSeguro.PruebaBase;
import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;

public class LoginActivityTest extends PruebaBase {

    private LoginActivity ingresar(String codigo, String kilometraje) {
        LoginActivity login = abrir(LoginActivity.class, null);
        escribir(login, R.id.edtCodigo, codigo);
        escribir(login, R.id.edtKilometraje, kilometraje);
        login.findViewById(R.id.btnIngresar).performClick();
        return login;
    }

    @Test
    public void ingresaGuardaElTokenYAbreInicio() throws Exception {
        // The token from the reply must end up stored under LLAVE_TOKEN.
        responder("login.php", 200, "{\"token\":\"abc123\"}");

        LoginActivity login = ingresar("T001", "1500");
        esperar(login::isFinishing);

        JSONObject enviado = new JSONObject(peticion("login.php")[2]);
        assertEquals("T001", enviado.getString("codigo"));
        // The mileage goes out as a JSON number, alongside the device UUID.
        assertEquals(1500, enviado.getInt("kilometraje"));
        assertEquals(BaseApplication.getUuid(), enviado.getString("uuid"));
        assertEquals("abc123", preferencias().getString("LLAVE_TOKEN", ""));
        assertEquals(InicioActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rechazaElCodigoEnBlancoYElKilometrajeNoValido() throws Exception {
        // A code of only a space counts as blank.
        ingresar(" ", "1500");
        assertEquals("Por favor ingrese un código válido", ShadowToast.getTextOfLatestToast());
        ingresar("T001", "0");
        assertEquals("Por favor ingrese un kilometraje válido", ShadowToast.getTextOfLatestToast());
        // The reset stops the non-numeric case from passing on the previous toast, which has the
        // same text.
        ShadowToast.reset();
        ingresar("T001", "abc");
        assertEquals("Por favor ingrese un kilometraje válido", ShadowToast.getTextOfLatestToast());
        // The pause lets any wrongly sent request be recorded before checking that none was made.
        Thread.sleep(200);
        assertTrue(peticiones.isEmpty());
    }

    @Test
    public void muestraElMensajeDelServidorOUnErrorGenerico() throws Exception {
        responder("login.php", 400, "{\"mensaje\":\"El equipo no está registrado\"}");
        LoginActivity login = ingresar("T001", "1500");
        assertEquals("El equipo no está registrado", esperarToast());

        ShadowToast.reset();
        // The same screen retries after the CORTAR reply and gets the generic error. It stays open
        // and stores no token.
        responder("login.php", CORTAR, "");
        login.findViewById(R.id.btnIngresar).performClick();
        assertEquals("Ocurrió un error, por favor intente de nuevo", esperarToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", preferencias().getString("LLAVE_TOKEN", ""));
    }
}
