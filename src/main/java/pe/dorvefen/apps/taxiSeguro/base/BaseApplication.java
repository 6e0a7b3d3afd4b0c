package pe.dorvefen.apps.taxiSeguro.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import pe.dorvefen.apps.taxiSeguro.R;

/**
 * Application of the manifest; gives the server address and the device id to static callers.
 */
public class BaseApplication extends Application {

    public static final String PREFERENCIAS = "pe.taxiMovil.apps.taxista.local";
    private static final String LLAVE_UUID = "LLAVE_UUID";

    private static BaseApplication instancia;

    @Override
    public void onCreate() {
        super.onCreate();
        instancia = this;
    }

    public static String obtenerDominio() {
        return instancia.getString(R.string.dominio);
    }

    /**
     * The id is made on the first call and kept in the preferences file, so it survives restarts.
     */
    public static synchronized String getUuid() {
        SharedPreferences preferencias = instancia.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        String uuid = preferencias.getString(LLAVE_UUID, "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            preferencias.edit().putString(LLAVE_UUID, uuid).commit();
        }
        return uuid;
    }
}
