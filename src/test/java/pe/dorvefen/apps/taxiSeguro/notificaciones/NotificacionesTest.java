/*
 * Checks how GCM push messages become notifications. A broadcast reaches the receiver, which
 * starts NotificacionIntentService. The service parses the JSON payload and posts one notification
 * whose title, text and tap target depend on the accion field and on InicioActivity.ESTA_ACTIVO.
 * recibir runs that whole path for one message and returns what was posted under the service's
 * notification id.
 */
package pe.dorvefen.apps.taxiSeguro.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pe.dorvefen.apps.taxiSeguro.PruebaBase;
import pe.dorvefen.apps.taxiSeguro.SplashActivity;
import pe.dorvefen.apps.taxiSeguro.pantallas.InicioActivity;
import pe.dorvefen.apps.taxiSeguro.pantallas.ServicioActivity;

public class NotificacionesTest extends PruebaBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Broadcasts a GCM message as Play services does, then runs the service that the receiver
     * started; its five waits are cut short by interrupting its thread.
     */
    private Notification recibir(String tipo, String mensaje) throws Exception {
        // Clearing first makes a null result mean that this message posted nothing.
        notificaciones.cancelAll();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", mensaje);
        // A null tipo leaves message_type out of the intent entirely.
        if (tipo != null) {
            gcm.putExtra("message_type", tipo);
        }
        app.sendBroadcast(gcm);
        correr();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NotificacionIntentService.class.getName(), intent.getComponent().getClassName());
        // create() only sets the service up. onHandleIntent is then called directly on a separate
        // thread so the test can interrupt it.
        NotificacionIntentService servicio = Robolectric.buildService(NotificacionIntentService.class, intent).create().get();
        Thread hilo = new Thread(() -> servicio.onHandleIntent(intent));
        hilo.start();
        // One interrupt ends only the wait in progress, so the loop keeps interrupting. join(10)
        // bounds each check.
        while (hilo.isAlive()) {
            hilo.interrupt();
            hilo.join(10);
        }
        return shadowOf(notificaciones).getNotification(NotificacionIntentService.NOTIFICATION_ID);
    }

    @Test
    public void unServicioNuevoLlegaComoNotificacionQueAbreLaApp() throws Exception {
        Notification aviso = recibir(null, "{\"id\":\"1001\",\"mensaje\":\"Recoger en Surco\",\"accion\":1}");

        assertEquals("Nuevo servicio base", shadowOf(aviso).getContentTitle());
        assertEquals("Recoger en Surco", shadowOf(aviso).getContentText());
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), abre.getComponent().getClassName());
        // The message id reaches the opened screen under LLAVE_ID_GENERICO.
        assertEquals("1001", abre.getStringExtra("LLAVE_ID_GENERICO"));
    }

    @Test
    public void laAccionYElTableroActivoDecidenQuePantallaAbre() throws Exception {
        // ESTA_ACTIVO is a static flag, so it is set before the cases that need it and reset
        // afterwards.
        InicioActivity.ESTA_ACTIVO = true;
        // With the dashboard flagged active, accion 1 opens ServicioActivity directly instead of
        // SplashActivity.
        Notification servicio = recibir(null, "{\"id\":\"1001\",\"mensaje\":\"Nuevo\",\"accion\":1}");
        assertEquals(ServicioActivity.class.getName(), shadowOf(servicio.contentIntent).getSavedIntent().getComponent().getClassName());

        Notification nota = recibir(null, "{\"id\":\"1001\",\"mensaje\":\"Traer cambio\",\"accion\":2}");
        assertEquals("Nota de servicio", shadowOf(nota).getContentTitle());
        Intent abreNota = shadowOf(nota.contentIntent).getSavedIntent();
        assertEquals(ServicioActivity.class.getName(), abreNota.getComponent().getClassName());
        assertEquals(2, abreNota.getIntExtra("LLAVE_TIPO_NOTIFICACION", 0));

        // accion 3 is titled Mensaje nuevo and opens InicioActivity with a cleared task and a type
        // extra of 3.
        Notification mensaje = recibir(null, "{\"id\":\"5\",\"mensaje\":\"Pase por la central\",\"accion\":3}");
        assertEquals("Mensaje nuevo", shadowOf(mensaje).getContentTitle());
        Intent abreMensaje = shadowOf(mensaje.contentIntent).getSavedIntent();
        assertEquals(InicioActivity.class.getName(), abreMensaje.getComponent().getClassName());
        assertEquals(3, abreMensaje.getIntExtra("LLAVE_TIPO_NOTIFICACION", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, abreMensaje.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        InicioActivity.ESTA_ACTIVO = false;
        // Without the active flag, accion 3 opens SplashActivity instead.
        Notification mensajeSinTablero = recibir(null, "{\"id\":\"5\",\"mensaje\":\"Pase\",\"accion\":3}");
        assertEquals(SplashActivity.class.getName(), shadowOf(mensajeSinTablero.contentIntent).getSavedIntent().getComponent().getClassName());

        // An unknown accion, a payload that is not JSON and a deleted_messages type each post
        // nothing.
        assertNull(recibir(null, "{\"id\":\"5\",\"mensaje\":\"Otro\",\"accion\":9}"));
        assertNull(recibir(null, "no es json"));
        assertNull(recibir("deleted_messages", "{\"id\":\"5\",\"mensaje\":\"Borrado\",\"accion\":1}"));
    }
}
