package pe.dorvefen.apps.taxiSeguro.gps;

import android.location.Location;

/**
 * Callback that receives the location once GPS gives coordinates.
 */
public interface LocalizadorManejador {
    /**
     * se ejecutará el método cuando se consiga las coordenadas del sistema GPS
     * @param localizacion coordenadas del sistema GPS
     */
    void localizacionEncontrada(Location localizacion);
}
