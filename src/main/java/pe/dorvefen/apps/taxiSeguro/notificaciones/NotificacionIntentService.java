/*
 * Runs on the IntentService worker thread for each push intent that RecibidorNotificaciones
 * forwards, and ends by releasing that receiver's wake lock. For a regular message it waits about
 * 25 seconds and reads the "message" extra as JSON. Its "accion" number then picks one of three
 * builders, each posting a notification with its own title and sound. All three share one
 * notification ID. The screen a tap opens depends on the static InicioActivity.ESTA_ACTIVO flag at
 * the time the notification is built.
 */
package pe.dorvefen.apps.taxiSeguro.notificaciones;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.SplashActivity;
import pe.dorvefen.apps.taxiSeguro.pantallas.InicioActivity;
import pe.dorvefen.apps.taxiSeguro.pantallas.ServicioActivity;

// Nota: Se implemento IntentService para que la operacion se ejecute en un Thread aparte
// sin intervenir el hilo que Android usa para la interfaz grafica
// Intercepta, decide y como mostrar las notificaciones

public class NotificacionIntentService extends IntentService {
    public static final String TAG = "Servicio de notificaciones";
    /**
     * Shared by all three builders, so each new notification replaces the last one this service
     * showed.
     */
    public static final int NOTIFICATION_ID = 1;

    public NotificacionIntentService() {
        // The name only labels the worker thread that runs onHandleIntent.
        super("PanicoopIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Send-error and deleted messages reach empty branches, so only MESSAGE_TYPE_MESSAGE
            // posts anything.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                        .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                        .equals(messageType)) {
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                        .equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i=0; i<5; i++) {
                    // Five 5000 ms sleeps hold the worker for about 25 seconds, and IntentService
                    // queues any later intents behind this one.
                    Log.i(TAG, "Working... " + (i+1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
            Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
            enviarNotificacion(extras.getString("message"));

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        RecibidorNotificaciones.completeWakefulIntent(intent);
    }


    /**
     * Missing or JSON-null keys give "" for id and text and 0 for accion, while text that is not
     * JSON gives a null id and text and accion 0. Example: {"accion":2,"id":"7","mensaje":"Hola"}
     * calls mostrarNotificacionNotaServicio("7","Hola").
     */
    private void enviarNotificacion(String mensaje){

        Log.i(TAG, "mensaje " + mensaje );
        String id;
        String txt;
        int accion;

        try {

            JSONObject OBJnotificacion = new JSONObject(mensaje);
            if(!OBJnotificacion.isNull("id"))id = OBJnotificacion.getString("id") ; else id = "";
            if(!OBJnotificacion.isNull("mensaje"))txt = OBJnotificacion.getString("mensaje") ; else txt = "";
            // getInt throws JSONException for a value it cannot read as a number, which the catch
            // turns into accion 0.
            if(!OBJnotificacion.isNull("accion"))accion = OBJnotificacion.getInt("accion") ; else accion = 0;

        } catch (JSONException e) {

            // With accion 0 the switch shows nothing, so these nulls are never passed on.
            id = null;
            txt = null;
            accion = 0;
            e.printStackTrace();

        }

        // Only 1, 2 and 3 post a notification; any other code is dropped.
        switch(accion){
            case 1:
                mostrarNotificacionServicio(id, txt);
                break;
            case 2:
                mostrarNotificacionNotaServicio(id, txt);
                break;
            case 3:
                mostrarNotificacionMensaje(id, txt);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the other two kinds it adds no LLAVE_TIPO_NOTIFICACION extra, so the opened screen
     * finds that key absent.
     */
    private void mostrarNotificacionServicio(String id, String mensaje) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;

        // Evaluated when the notification is built, not when it is tapped.
        if(InicioActivity.ESTA_ACTIVO){
            intent = new Intent(this, ServicioActivity.class);
        }else{
            intent = new Intent(this, SplashActivity.class);
        }


        Log.i(TAG, "Mensaje:  " + mensaje);
        Bundle bundle = new Bundle();
        // The payload id travels under this key and is "" when the JSON lacked it.
        bundle.putString("LLAVE_ID_GENERICO", id);
        intent.putExtras(bundle);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent, and
        // extras are ignored in that match, so the tap carries this notification's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Auto-cancel removes it once tapped; the sound is a raw resource addressed by package
        // name and resource id.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Nuevo servicio base")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
            .setContentText(mensaje)
            .setOngoing(false)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://pe.dorvefen.apps.taxiSeguro/" + R.raw.servicio_nuevo));

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Note-of-service variant: the same flow with its own title and sound, tagging the target with
     * LLAVE_TIPO_NOTIFICACION 2.
     */
    private void mostrarNotificacionNotaServicio(String id, String mensaje) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;

        if(InicioActivity.ESTA_ACTIVO){
            intent = new Intent(this, ServicioActivity.class);
        }else{
            intent = new Intent(this, SplashActivity.class);
        }


        Log.i(TAG, "Mensaje:  " + mensaje);
        Bundle bundle = new Bundle();
        bundle.putString("LLAVE_ID_GENERICO", id);
        bundle.putInt("LLAVE_TIPO_NOTIFICACION", 2);
        intent.putExtras(bundle);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Nota de servicio")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
            .setContentText(mensaje)
            .setOngoing(false)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://pe.dorvefen.apps.taxiSeguro/" + R.raw.servicio_nota));

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Message variant, type 3; when InicioActivity.ESTA_ACTIVO is true it opens InicioActivity
     * rather than ServicioActivity.
     */
    private void mostrarNotificacionMensaje(String id, String mensaje) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;

        if(InicioActivity.ESTA_ACTIVO){
            intent = new Intent(this, InicioActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task first, so the tap lands on a fresh
            // InicioActivity holding these extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else{
            intent = new Intent(this, SplashActivity.class);
        }

        Log.i(TAG, "Mensaje:  " + mensaje);
        Bundle bundle = new Bundle();
        bundle.putString("LLAVE_ID_GENERICO", id);
        bundle.putInt("LLAVE_TIPO_NOTIFICACION", 3);
        intent.putExtras(bundle);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Mensaje nuevo")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
            .setContentText(mensaje)
            .setOngoing(false)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://pe.dorvefen.apps.taxiSeguro/" + R.raw.servicio_mensaje));

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
