package pe.dorvefen.apps.taxiSeguro.notificaciones;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

// Este broadcast es el que se llama cuando gcm manda una notificacion

public class RecibidorNotificaciones extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Points the received GCM intent at NotificacionIntentService with its extras unchanged;
		// that service releases the wake lock when done.
		ComponentName comp = new ComponentName(context.getPackageName(), NotificacionIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
