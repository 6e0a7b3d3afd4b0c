/*
 * Keeps the SQLiteOpenHelper passed in and hands it to subclasses through getDbHelper. Each
 * subclass supplies creation, update, lookup, listing and deletion for its entity, building
 * entities from rows in obtenerDesdeCursor.
 */
package pe.dorvefen.apps.taxiSeguro.datos.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Contrato comun de los DAOs: T es la entidad y K su llave.
 */
public abstract class BaseDao<T, K> {

    private SQLiteOpenHelper dbHelper;

    public BaseDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    public abstract void crear(T entidad);

    public abstract void actualizar(T entidad);

    public abstract T obtenerPorId(K llave);

    public abstract List<T> obtenerTodos();

    public abstract void eliminarPorId(K llave);

    public abstract void eliminarTodos();

    protected abstract T obtenerDesdeCursor(Cursor cursor);
}
