/*
 * Drives the periodic location report. AlarmBroadcastReceiver schedules a repeating alarm, and
 * each firing starts RefreshGpsService. The service posts the position to
 * registrarLocalizacion.php and raises a notification when the reply names a service. Other tests
 * check how the interval is read from preferences and which provider Localizador picks. The fields
 * hold the alarm, notification and location services, whose Robolectric shadows let the tests fire
 * alarms, read notifications and switch providers.
 */
package pe.dorvefen.apps.taxiSeguro.gps.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pe.dorvefen.apps.taxiSeguro.PruebaBase;
import pe.dorvefen.apps.taxiSeguro.SplashActivity;
import pe.dorvefen.apps.taxiSeguro.gps.Localizador;

public class RefreshGpsServiceTest extends PruebaBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final LocationManager ubicacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void laAlarmaReportaLaPosicionYAvisaUnaSolaVezDelServicioNuevo() throws Exception {
        iniciarSesion();
        responder("registrarLocalizacion.php", 200, "{\"servicioNotificar\":\"1001\"}");
        // With both providers off, the report carries latitude and longitude 0.0, as the request
        // check at the end expects.
        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(ubicacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new AlarmBroadcastReceiver().SetAlarm(app);

        // Two rounds get the same reply naming service 1001. The first round must post a
        // notification and the second must not.
        for (int vez = 1; vez <= 2; vez++) {
            // Sends the scheduled alarm's pending intent by hand, as the system would when it
            // falls due. The receiver then starts the service.
            shadowOf(alarmas).peekNextScheduledAlarm().operation.send();
            correr();
            Intent servicio = shadowOf(app).getNextStartedService();
            assertEquals(RefreshGpsService.class.getName(), servicio.getComponent().getClassName());
            // The started service does not run by itself, so it is built from the captured intent
            // and given the round number as its start id.
            Robolectric.buildService(RefreshGpsService.class, servicio).create().startCommand(0, vez);
            final int esperadas = vez;
            // Waits until this round's request count is reached. In round one it also waits for
            // the notification; round two waits only for the request, because none is expected.
            esperar(() -> cuantas("registrarLocalizacion.php") == esperadas && (esperadas == 2 || !shadowOf(notificaciones).getAllNotifications().isEmpty()));
            // The pause gives a stray notification in round two time to appear before the zero
            // count below.
            Thread.sleep(300);
            if (vez == 1) {
                Notification aviso = shadowOf(notificaciones).getNotification(1);
                assertEquals("Nuevo servicio base", shadowOf(aviso).getContentTitle());
                assertEquals(SplashActivity.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
                // Cleared so that the final check sees only what round two produced.
                notificaciones.cancelAll();
            }
        }
        assertEquals(0, shadowOf(notificaciones).getAllNotifications().size());
        // Only the start of the form is fixed, because the equipo value follows it.
        assertTrue(peticion("registrarLocalizacion.php")[1].startsWith("token=tk1&latitud=0.0&longitud=0.0&equipo="));
        assertEquals("{\"accion\":\"refrescar ubicacion\"}", peticion("registrarLocalizacion.php")[2]);

        new AlarmBroadcastReceiver().CancelAlarm(app);
        assertNull(shadowOf(alarmas).peekNextScheduledAlarm());
    }

    @Test
    public void elIntervaloSaleDeLasPreferenciasOEsDeDosMinutos() {
        // The interval is stored as a string of minutes: "5" becomes 5 * 60 * 1000 = 300000 ms.
        preferencias().edit().putString("LLAVE_GEOLOCALIZACION_INTERVALO", "5").commit();
        new AlarmBroadcastReceiver().SetAlarm(app);
        assertEquals(5 * 60 * 1000, shadowOf(alarmas).peekNextScheduledAlarm().getIntervalMs());

        // A value that does not parse as a number falls back to two minutes, 120000 ms.
        preferencias().edit().putString("LLAVE_GEOLOCALIZACION_INTERVALO", "cinco").commit();
        new AlarmBroadcastReceiver().SetAlarm(app);
        assertEquals(2 * 60 * 1000, shadowOf(alarmas).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void elLocalizadorPrefiereElGpsLuegoLaRed() {
        List<Location> recibidas = new ArrayList<>();
        Location fija = new Location(LocationManager.NETWORK_PROVIDER);
        fija.setLatitude(-12.05);
        fija.setLongitude(-77.04);

        // ObtenerLocalizacion returns a code for the provider it used: 2 when only the network is
        // on, 1 when GPS is on, and 3 when neither is.
        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(ubicacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(2, new Localizador().ObtenerLocalizacion(app, recibidas::add));
        // The simulated fix must reach the callback passed above, so recibidas ends up with
        // exactly that one location.
        shadowOf(ubicacion).simulateLocation(fija);
        correr();
        assertEquals(1, recibidas.size());
        assertEquals(-77.04, recibidas.get(0).getLongitude(), 0.0001);

        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is chosen whenever it is enabled, even with the network also on.
        assertEquals(1, new Localizador().ObtenerLocalizacion(app, recibidas::add));

        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(ubicacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(3, new Localizador().ObtenerLocalizacion(app, recibidas::add));
    }
}
