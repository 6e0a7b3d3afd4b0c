/*
 * Runs SplashActivity against PruebaBase's server with two setups for the messages endpoint: a 200
 * with two messages and no token, and a 500 with one stored row and a token. Each test checks
 * which screen comes next and what was stored. The first also checks the query sent and the alarm
 * interval; the second checks the extras passed on.
 */
package pe.dorvefen.apps.taxiSeguro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.datos.daos.MensajePersonalizadoDao;
import pe.dorvefen.apps.taxiSeguro.datos.entidades.MensajePersonalizado;
import pe.dorvefen.apps.taxiSeguro.datos.proveedor.TaxistaOpenHelper;
import pe.dorvefen.apps.taxiSeguro.pantallas.InicioActivity;
import pe.dorvefen.apps.taxiSeguro.pantallas.LoginActivity;

public class SplashActivityTest extends PruebaBase {

    private Intent arrancar(Intent intent) throws InterruptedException {
        SplashActivity splash = abrir(SplashActivity.class, intent);
        // finish is called right after startActivity, so once the splash is finishing the next
        // intent is already recorded.
        esperar(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    private List<MensajePersonalizado> mensajesGuardados() {
        // A new helper on the same database reads what the activity stored.
        return new MensajePersonalizadoDao(new TaxistaOpenHelper(RuntimeEnvironment.getApplication())).obtenerTodos();
    }

    @Test
    public void cargaLosMensajesPoneLaAlarmaYAbreElLoginSinToken() throws Exception {
        responder("mensajesPersonalizados.php", 200, "{\"mensajes\":[{\"codigo\":\"LIBR\",\"contenido\":\"Libre en zona\"},"
                + "{\"codigo\":\"ENSE\",\"contenido\":\"Pasajero a bordo\"}]}");

        Intent siguiente = arrancar(null);

        assertEquals(LoginActivity.class.getName(), siguiente.getComponent().getClassName());
        // The device id needs no URL encoding, so the raw query equals it as is.
        assertEquals("equipo=" + BaseApplication.getUuid(), peticion("mensajesPersonalizados.php")[1]);
        List<MensajePersonalizado> mensajes = mensajesGuardados();
        assertEquals(2, mensajes.size());
        assertEquals("ENSE", mensajes.get(1).getCodigo());
        assertEquals("Pasajero a bordo", mensajes.get(1).getContenido());
        AlarmManager alarmas = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // 2 minutes, i.e. 120000 ms.
        assertEquals(2 * 60 * 1000, shadowOf(alarmas).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void conTokenAbreInicioConSusExtrasYSiLaCargaFallaConservaLosMensajes() throws Exception {
        MensajePersonalizado guardado = new MensajePersonalizado();
        guardado.setCodigo("LIBR");
        guardado.setContenido("Anterior");
        // A row stored before the start, to check that it survives a failed load.
        new MensajePersonalizadoDao(new TaxistaOpenHelper(RuntimeEnvironment.getApplication())).crear(guardado);
        iniciarSesion();
        // 500 is not OK, so the stored messages are left untouched.
        responder("mensajesPersonalizados.php", 500, "error");

        // Extras in the launch intent, expected unchanged on the next one.
        Intent siguiente = arrancar(new Intent().putExtra("LLAVE_TIPO_NOTIFICACION", 2).putExtra("LLAVE_ID_GENERICO", "77"));

        assertEquals(InicioActivity.class.getName(), siguiente.getComponent().getClassName());
        assertEquals(2, siguiente.getIntExtra("LLAVE_TIPO_NOTIFICACION", 0));
        assertEquals("77", siguiente.getStringExtra("LLAVE_ID_GENERICO"));
        assertEquals(1, mensajesGuardados().size());
        assertEquals("Anterior", mensajesGuardados().get(0).getContenido());
    }
}
