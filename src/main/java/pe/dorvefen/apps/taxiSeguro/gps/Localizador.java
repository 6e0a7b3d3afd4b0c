package pe.dorvefen.apps.taxiSeguro.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Pide una sola ubicacion, entregada en el Looper del hilo que llama.
 */
public class Localizador {

    /**
     * Devuelve 1 cuando pide al GPS, 2 cuando pide a la red y 3 cuando no hay proveedor activo;
     * en ese caso manejador no se llama.
     */
    public int ObtenerLocalizacion(Context contexto, final LocalizadorManejador manejador) {
        final LocationManager locationManager = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
        String proveedor;
        int resultado;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            proveedor = LocationManager.GPS_PROVIDER;
            resultado = 1;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            proveedor = LocationManager.NETWORK_PROVIDER;
            resultado = 2;
        } else {
            return 3;
        }
        locationManager.requestSingleUpdate(proveedor, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manejador.localizacionEncontrada(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.myLooper());
        return resultado;
    }
}
