/*
 * Plain data holder for an id and a text, with no logic beyond its getters and setters.
 */
package pe.dorvefen.apps.taxiSeguro.datos.entidades;

/**
 * Fila de la tabla Mensaje.
 */
public class Mensaje {

    private int id;
    private String contenido;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContenido() {
        return contenido;
    }

    public void setContenido(String contenido) {
        this.contenido = contenido;
    }
}
