package pe.dorvefen.apps.taxiSeguro.datos.entidades;

/**
 * Fila de la tabla MensajePersonalizado: un mensaje predefinido para un estado del taxista.
 */
public class MensajePersonalizado {

    private int id;
    private String contenido;
    private String codigo;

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

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
}
