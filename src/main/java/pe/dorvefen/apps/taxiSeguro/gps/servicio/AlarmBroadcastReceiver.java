/*
 * Restarts the GPS refresh service on a repeating timer. SetAlarm schedules a repeating wake-up
 * broadcast addressed to this receiver. Each broadcast reaches onReceive, which stops any running
 * RefreshGpsService under a partial wake lock and then starts a new one. CancelAlarm rebuilds the
 * same PendingIntent (same class, action and request code 0) so that AlarmManager can match the
 * alarm SetAlarm registered and remove it. The interval is read from the same shared preferences
 * file that RefreshGpsService uses.
 */
package pe.dorvefen.apps.taxiSeguro.gps.servicio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmBroadcastReceiver.class.getName();

    /**
     * Looks for RefreshGpsService among the running services by comparing fully qualified
     * class-name strings, so moving or renaming that class means it will no longer be matched and
     * stopped.
     */
    private void stopServiceIfIsRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d(TAG,service.service.getClassName());
            if ("pe.dorvefen.apps.taxiSeguro.gps.servicio.RefreshGpsService".equals(service.service.getClassName())) {
                Log.d(TAG,"Deteniendo servicio");
                boolean sePudoDetener = context.stopService(new Intent(context, RefreshGpsService.class));
                Log.d(TAG,"Se detuvo: " + sePudoDetener);
            }
        }


    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The partial wake lock keeps the CPU on while the stop and start requests are issued;
        // release comes after the try/catch, so it is reached even when starting the service
        // throws.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        try{
           Log.d(TAG,"Iniciando recibidor");
           // Stopping first makes each alarm tick start from a new service instance instead of
           // reusing one still running.
           stopServiceIfIsRunning(context);
            Intent servicio = new Intent(context, RefreshGpsService.class);
            context.startService(servicio);
        }
        catch (Exception e)
        {
            Log.d(TAG,"Error al iniciar servicio de refresco gps");
        }
        wl.release();
    }

    public void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmBroadcastReceiver.class);
        i.setAction("pe.dorvefen.apps.taxiSeguro.gps.servicio.AlarmBroadcastReceiver.action.REINICIAR_ALARMA");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        SharedPreferences preferencias = context.getSharedPreferences("pe.taxiMovil.apps.taxista.local", Context.MODE_PRIVATE);
        String cadenaMinutos =  preferencias.getString("LLAVE_GEOLOCALIZACION_INTERVALO", "");
        // The interval defaults to 2 minutes when the preference is missing, blank or not an
        // integer; for example "5" gives 1000 * 60 * 5 = 300000 ms between broadcasts.
        int minutos = 2;
        if(cadenaMinutos.trim().length() > 0)
        {
            try{
                minutos = Integer.parseInt(cadenaMinutos);
            }
            catch (Exception ex)
            {

            }
        }
        // The first broadcast is due at the current time, so a refresh happens right away and then
        // once per interval.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * minutos, pi); //set what time the alarm should first go off as well as the repeating interval

    }

    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction("pe.dorvefen.apps.taxiSeguro.gps.servicio.AlarmBroadcastReceiver.action.REINICIAR_ALARMA");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

    }

}
