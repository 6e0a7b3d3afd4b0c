/*
 * Exercises the SQLite layer under Robolectric. The first test drives MensajePersonalizadoDao and
 * MensajeDao through create, lookup, update and delete on the database opened by
 * TaxistaOpenHelper. The second test builds a version-1 database file by hand. It then checks that
 * opening the file through the helper raises it to version 2, keeps the old Mensaje row and makes
 * the custom-message table usable. That test only passes if the file name it writes is the one the
 * helper opens.
 */
package pe.dorvefen.apps.taxiSeguro.datos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pe.dorvefen.apps.taxiSeguro.datos.daos.MensajeDao;
import pe.dorvefen.apps.taxiSeguro.datos.daos.MensajePersonalizadoDao;
import pe.dorvefen.apps.taxiSeguro.datos.entidades.Mensaje;
import pe.dorvefen.apps.taxiSeguro.datos.entidades.MensajePersonalizado;
import pe.dorvefen.apps.taxiSeguro.datos.proveedor.TaxistaOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class DatosTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved entity with only code and content set. The later getId calls expect crear
     * to fill the id into this same object.
     */
    private static MensajePersonalizado personalizado(String codigo, String contenido) {
        MensajePersonalizado mensaje = new MensajePersonalizado();
        mensaje.setCodigo(codigo);
        mensaje.setContenido(contenido);
        return mensaje;
    }

    @Test
    public void losDaosGuardanBuscanActualizanYBorran() {
        MensajePersonalizadoDao dao = new MensajePersonalizadoDao(new TaxistaOpenHelper(app));
        MensajePersonalizado libre = personalizado("LIBR", "Libre en zona");
        // A code that contains a single quote checks that lookups by code survive SQL quoting,
        // since obtenerPorCodigo("O'K") must still find the row.
        MensajePersonalizado raro = personalizado("O'K", "Con comilla");
        dao.crear(libre);
        dao.crear(raro);
        // A second LIBR row makes the code lookup return two rows. Index 1 holding this later
        // insert shows that rows are expected back in insertion order.
        dao.crear(personalizado("LIBR", "Voy a almorzar"));

        assertEquals(3, dao.obtenerTodos().size());
        List<MensajePersonalizado> libres = dao.obtenerPorCodigo("LIBR");
        assertEquals(2, libres.size());
        assertEquals("Voy a almorzar", libres.get(1).getContenido());
        assertEquals("Con comilla", dao.obtenerPorCodigo("O'K").get(0).getContenido());
        assertEquals(0, dao.obtenerPorCodigo("ENSE").size());

        // Both fields change before actualizar, so the update must find the row by id alone and
        // rewrite the code column as well as the content.
        libre.setContenido("Libre en Miraflores");
        libre.setCodigo("ASIG");
        dao.actualizar(libre);
        MensajePersonalizado leido = dao.obtenerPorId(libre.getId());
        assertEquals("Libre en Miraflores", leido.getContenido());
        assertEquals("ASIG", leido.getCodigo());
        // Reading the other row confirms that the update touched only the row with libre's id.
        assertEquals("Con comilla", dao.obtenerPorId(raro.getId()).getContenido());
        // An id that was never issued gives null, not an exception.
        assertNull(dao.obtenerPorId(999));

        // Deleting one of three rows leaves two. eliminarTodos then empties the table completely.
        dao.eliminarPorId(libre.getId());
        assertNull(dao.obtenerPorId(libre.getId()));
        assertEquals(2, dao.obtenerTodos().size());
        dao.eliminarTodos();
        assertEquals(0, dao.obtenerTodos().size());

        // MensajeDao gets the same round of checks on its own table, with only the content set on
        // each entity.
        MensajeDao mensajes = new MensajeDao(new TaxistaOpenHelper(app));
        Mensaje uno = new Mensaje();
        uno.setContenido("Uno");
        Mensaje dos = new Mensaje();
        dos.setContenido("Dos");
        mensajes.crear(uno);
        mensajes.crear(dos);
        uno.setContenido("Uno cambiado");
        mensajes.actualizar(uno);
        assertEquals("Uno cambiado", mensajes.obtenerPorId(uno.getId()).getContenido());
        assertEquals("Dos", mensajes.obtenerPorId(dos.getId()).getContenido());
        mensajes.eliminarPorId(dos.getId());
        assertNull(mensajes.obtenerPorId(dos.getId()));
        assertEquals(1, mensajes.obtenerTodos().size());
        mensajes.eliminarTodos();
        assertEquals(0, mensajes.obtenerTodos().size());
    }

    @Test
    public void laVersionUnoSeActualizaConservandoLosMensajes() {
        // Creates the file directly with the old schema, a lone Mensaje table, and stamps it
        // version 1. SQLiteOpenHelper then finds an older existing database and upgrades it
        // instead of creating a new one.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("pe.dorvefen.apps.taxiSeguro.db"), null);
        v1.execSQL("CREATE TABLE Mensaje(_id INTEGER PRIMARY KEY, contenido TEXT)");
        ContentValues fila = new ContentValues();
        fila.put("contenido", "Guardado en la version 1");
        v1.insert("Mensaje", null, fila);
        v1.setVersion(1);
        // Closing releases the file before the helper opens it.
        v1.close();

        TaxistaOpenHelper helper = new TaxistaOpenHelper(app);
        // The first DAO call opens the database and so triggers the upgrade. The row written above
        // must survive it.
        List<Mensaje> mensajes = new MensajeDao(helper).obtenerTodos();
        assertEquals(1, mensajes.size());
        assertEquals("Guardado en la version 1", mensajes.get(0).getContenido());
        MensajePersonalizadoDao personalizados = new MensajePersonalizadoDao(helper);
        // Inserting and reading back a custom message proves the upgrade created that table.
        personalizados.crear(personalizado("ENSE", "Pasajero a bordo"));
        assertEquals("Pasajero a bordo", personalizados.obtenerPorCodigo("ENSE").get(0).getContenido());
        // The version is read before close; the test expects the helper to report version 2.
        int version = helper.getReadableDatabase().getVersion();
        helper.close();
        assertEquals(2, version);
    }
}
