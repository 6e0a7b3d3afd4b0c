/*
 * Reports the device position to the backend each time the service is started, and raises a
 * notification when the server names a new service. onStartCommand first builds a
 * LocalizadorManejador callback and then starts a looper thread that asks Localizador for a
 * position. That callback, or a return value of 3, hands coordinates to realizarLocalizacion. On
 * another thread, realizarLocalizacion posts to registrarLocalizacion.php, but only when a stored
 * token exists and a network is connected. manejarRespuesta compares the response's
 * servicioNotificar with the last value kept in shared preferences and notifies only when it
 * changes.
 */
package pe.dorvefen.apps.taxiSeguro.gps.servicio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pe.dorvefen.apps.taxiSeguro.R;
import pe.dorvefen.apps.taxiSeguro.SplashActivity;
import pe.dorvefen.apps.taxiSeguro.base.BaseApplication;
import pe.dorvefen.apps.taxiSeguro.gps.Localizador;
import pe.dorvefen.apps.taxiSeguro.gps.LocalizadorManejador;
import pe.dorvefen.apps.taxiSeguro.http.HttpCode;
import pe.dorvefen.apps.taxiSeguro.http.HttpResult;
import pe.dorvefen.apps.taxiSeguro.pantallas.InicioActivity;
import pe.dorvefen.apps.taxiSeguro.pantallas.ServicioActivity;

public class RefreshGpsService extends Service {
    private static final String TAG = RefreshGpsService.class.getName();
    /**
     * Reassigned by configuracionInicial on every start; the locator thread reads it, so it must
     * be set before ejecutarLocalizacion runs.
     */
    private LocalizadorManejador localizadorManejador;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Servicio de refrescar gps iniciado");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Executando servicio gps");

        // Any exception from setup or from starting the locator thread is swallowed, so a failed
        // start leaves no report and no log entry.
        try
        {
            configuracionInicial();
            ejecutarLocalizacion();
        }
        catch (Exception e)
        {

        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void configuracionInicial() {

        localizadorManejador = new LocalizadorManejador() {
            @Override
            public void localizacionEncontrada(Location localizacion) {
                // A null location is still reported, as 0.0, 0.0, so the server gets a refresh
                // even without a fix.
                double miLatitud = 0.0;
                double miLongitud = 0.0;

                if (localizacion != null) {
                    miLatitud = localizacion.getLatitude();
                    miLongitud = localizacion.getLongitude();

                }
                realizarLocalizacion(miLatitud, miLongitud);
            }
        };
    }

    private void realizarLocalizacion(double latitud, double longitud) {

        Log.d(TAG, " Refrescar con Latitud : " + latitud + " Longitud: " + longitud);

        // The HTTP call runs on its own thread so the caller is never blocked by postJson's 20 s
        // connect and 25 s read timeouts.
        Thread update = new Thread(new Runnable() {
            public void run() {

                String token = obtenerPreferencia("LLAVE_TOKEN");

                // obtenerPreferencia returns "" for a missing key, so an absent or blank token
                // means nothing is sent.
                if (token != null && token.trim().length() > 0) {

                    if (hayInternet()) {


                        JSONObject rootJsonObject = new JSONObject();

                        String urlPost = "";
                        try{
                            // Only the device UUID is URL-encoded; the token and coordinates are
                            // appended as they are, for example latitude -12.05 becomes
                            // "&latitud=-12.05".
                            urlPost = BaseApplication.obtenerDominio() + "registrarLocalizacion.php?token=" + obtenerPreferencia("LLAVE_TOKEN") + "&latitud=" + latitud + "&longitud=" + longitud + "&equipo=" + URLEncoder.encode(BaseApplication.getUuid(), "utf-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The full URL carries the token, so only the endpoint is logged
                        Log.d(TAG, "Url de refresco: " + BaseApplication.obtenerDominio() + "registrarLocalizacion.php");
                        // The body only carries {"accion":"refrescar ubicacion"}; the location
                        // itself travels in the query string.
                        String postData = "";
                        try {
                            rootJsonObject.put("accion", "refrescar ubicacion");
                            postData = rootJsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // postJson always returns a result; on failure getData is null and
                        // manejarRespuesta returns at once.
                        HttpResult postResult = postJson(postData, urlPost);

                        Log.d(TAG, "Resultado de refrescar gps: " + postResult.getStatusCode());
                        Log.d(TAG, "Respuesta de refrescar gps: " + postResult.getData());

                        manejarRespuesta(postResult.getData());

                    }
                }
            }
        });

        update.start();

    }

    private void manejarRespuesta(String jsonString) {
        if (jsonString == null) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            // getString throws JSONException when servicioNotificar is absent; that exception is
            // caught below, so such a response produces no notification.
            jsonObject = new JSONObject(jsonString);

            String servicioNotificar = jsonObject.getString("servicioNotificar");

            Log.d(TAG, "Verificador servicioNotificar:  " + servicioNotificar);
            if (servicioNotificar != null && servicioNotificar.trim().length() != 0) {
                String servicioAnterior = obtenerPreferencia("LLAVE_SERVICIO_NOTIFICAR");
                if(servicioAnterior == null)
                {
                    servicioAnterior = "";
                }
                // The comparison ignores case, and the new value is saved after notifying, so each
                // id notifies once. For example, with "15" stored, a response of "15" does
                // nothing, while "16" notifies and stores "16".
                if(!servicioAnterior.equalsIgnoreCase(servicioNotificar)) {
                    mostrarNotificacionServicioNuevo();
                    guardarPreferencia("LLAVE_SERVICIO_NOTIFICAR", servicioNotificar);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void mostrarNotificacionServicioNuevo() {
        int icon = R.drawable.ic_launcher;
        String mensaje = "Servicio base activo";

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent myIntent;
        // The tap target depends on InicioActivity.ESTA_ACTIVO: ServicioActivity when true,
        // SplashActivity otherwise; both receive LLAVE_ID_GENERICO = "1".
        if(InicioActivity.ESTA_ACTIVO){
            myIntent = new Intent(this, ServicioActivity.class);
        }
        else
        {
            myIntent = new Intent(this, SplashActivity.class);
        }

        Log.i(TAG, "Mensaje:  " + mensaje);
        Bundle mBundle = new Bundle();
        mBundle.putString("LLAVE_ID_GENERICO", "1");
        myIntent.putExtras(mBundle);


        PendingIntent mIntent = PendingIntent.getActivity(this, 0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle("Nuevo servicio base")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
                .setContentText(mensaje)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.servicio_nuevo));

        mBuilder.setContentIntent(mIntent);
        // A fixed notification id of 1 means a newer notice replaces the previous one instead of
        // stacking.
        mNotificationManager.notify(1, mBuilder.build());

    }

    private void ejecutarLocalizacion() {

        Thread triggerService = new Thread(new Runnable() {
            public void run() {
                // Looper.prepare gives this background thread a message queue for Handler-based
                // work started from it. Looper.loop then processes that queue and blocks this
                // thread until the looper is quit.
                Looper.prepare();

                Localizador localizador = new Localizador();
                // When ObtenerLocalizacion returns 3, a 0.0, 0.0 report is sent directly instead
                // of waiting for the callback.
                if (localizador.ObtenerLocalizacion(RefreshGpsService.this, localizadorManejador) == 3) {

                    realizarLocalizacion(0.0, 0.0);

                }

                Looper.loop();
            }
        });
        triggerService.start();

    }


    private String obtenerPreferencia(final String llave) {

        SharedPreferences preferencias = getSharedPreferences("pe.taxiMovil.apps.taxista.local", Context.MODE_PRIVATE);
        // Returns "" when the key is absent.
        return preferencias.getString(llave, "");
    }

    public void guardarPreferencia(final String llave, final String dato) {
        SharedPreferences preferencias = getSharedPreferences("pe.taxiMovil.apps.taxista.local", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString(llave, dato);
        // commit writes synchronously; that is acceptable here because callers reach this from the
        // network thread.
        editor.commit();
    }

    /**
     * Posts the body with a 20 s connect timeout and a 25 s read timeout. On success the status is
     * the HTTP code and data is the response body. An IOException, timeouts included, yields
     * HttpCode.TIMEOUT; any other exception yields HttpCode.ERROR. In every failure case data
     * stays null.
     */
    private HttpResult postJson(String bodyRequest, String url) {
        HttpPost httpPost = new HttpPost(url);
        HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 25000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        String data = null;
        int status;

        try {
            StringEntity se = new StringEntity(bodyRequest,
                    "UTF8");

            se.setContentType(new BasicHeader("Content-Type",
                    "text/json"));
            httpPost.setEntity(se);
            HttpResponse response = httpClient.execute(httpPost);
            status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            data = EntityUtils.toString(entity);
        } catch (ClientProtocolException e) {
            status = HttpCode.ERROR.getCode();
            Log.e(TAG, "Error protocolo");
            Log.e(TAG, getErrorMessage(e, "Error al realizar la petición"));
        } catch (IOException e) {
            Log.e(TAG, "Error timeout");
            Log.e(TAG, getErrorMessage(e, "Timeout sucedio"));
            status = HttpCode.TIMEOUT.getCode();
        } catch (Exception e) {
            Log.e(TAG, "Error general");
            Log.e(TAG, getErrorMessage(e,
                    "Error generico sucedio al realizar la petición"));
            status = HttpCode.ERROR.getCode();
        }
        // Placed after the try/catch so the connection manager is shut down on both success and
        // failure.
        httpClient.getConnectionManager().shutdown();

        return new HttpResult(data, status);
    }

    /**
     * Prefers the exception's own message and falls back to the given default when the exception
     * or its message is null.
     */
    private String getErrorMessage(Exception e, String defaultMessage) {
        String result = defaultMessage;
        if (e != null && e.getMessage() != null) {
            result = e.getMessage();
        }
        return result;
    }


    private boolean hayInternet() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is both connected and available; with no
        // active network, for example in airplane mode, no request is made.
        return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Servicio de refrescar gps terminado");
    }
}
