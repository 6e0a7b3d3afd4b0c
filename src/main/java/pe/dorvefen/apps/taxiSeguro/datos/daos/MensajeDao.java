/*
 * Stores Mensaje entities in the Mensaje table, whose rows hold a generated id and a content text.
 * Writes copy the content into ContentValues. Reads query the id and content columns and turn each
 * cursor row into an entity through obtenerDesdeCursor. Every method gets a database from the
 * helper held by BaseDao and closes it before returning, so the methods need no setup and no
 * particular call order.
 */
package pe.dorvefen.apps.taxiSeguro.datos.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import pe.dorvefen.apps.taxiSeguro.datos.entidades.Mensaje;
import pe.dorvefen.apps.taxiSeguro.datos.proveedor.TaxistaOpenHelper;

public class MensajeDao extends BaseDao<Mensaje, Integer> {

    public MensajeDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void crear(Mensaje entidad) {
        ContentValues values = new ContentValues();
        values.put(TaxistaOpenHelper.MensajeTabla.Columnas.CONTENIDO, entidad.getContenido());
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        // Only the content is inserted. Because _id is declared INTEGER PRIMARY KEY, SQLite
        // assigns the next row id. insert returns it as a long, and it is narrowed to int and
        // written back into the entity. If the insert fails, insert returns -1 and the entity
        // receives that value.
        int id = (int) db.insert(TaxistaOpenHelper.MensajeTabla.NOMBRE_TABLA, null, values);
        entidad.setId(id);
        db.close();
    }

    @Override
    public void actualizar(Mensaje entidad) {
        ContentValues values = new ContentValues();
        values.put(TaxistaOpenHelper.MensajeTabla.Columnas.CONTENIDO, entidad.getContenido());
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        // Rows are matched by the entity's current id, so that id must come from crear or a read.
        // Only the content column is rewritten.
        db.update(TaxistaOpenHelper.MensajeTabla.NOMBRE_TABLA, values, BaseColumns._ID + " = ? ", new String[]{String.valueOf(entidad.getId())});
        db.close();
    }

    @Override
    public Mensaje obtenerPorId(Integer llave) {
        Mensaje output = null;
        SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TaxistaOpenHelper.MensajeTabla.NOMBRE_TABLA,
                new String[]{
                        BaseColumns._ID,
                        TaxistaOpenHelper.MensajeTabla.Columnas.CONTENIDO
                },
                BaseColumns._ID + " = ? ",
                new String[]{String.valueOf(llave)},
                null,
                null,
                null);
        // _id is the primary key, so at most one row matches. When none does, output stays null
        // and null is returned.
        if (cursor.moveToNext()) {
            output = this.obtenerDesdeCursor(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        db.close();
        return output;
    }

    @Override
    public List<Mensaje> obtenerTodos() {
        List<Mensaje> output = new ArrayList<>();
        SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TaxistaOpenHelper.MensajeTabla.NOMBRE_TABLA,
                new String[]{
                        BaseColumns._ID,
                        TaxistaOpenHelper.MensajeTabla.Columnas.CONTENIDO
                },
                null,
                null,
                null,
                null,
                null);
        // An empty table gives an empty list, never null.
        while (cursor.moveToNext()) {
            output.add(this.obtenerDesdeCursor(cursor));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        db.close();
        return output;
    }

    @Override
    public void eliminarPorId(Integer llave) {
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        db.delete(TaxistaOpenHelper.MensajeTabla.NOMBRE_TABLA, BaseColumns._ID + " = ? ", new String[]{String.valueOf(llave)});
        db.close();
    }

    @Override
    public void eliminarTodos() {
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        // A null where clause deletes every row while keeping the table.
        db.delete(TaxistaOpenHelper.MensajeTabla.NOMBRE_TABLA, null, null);
        db.close();
    }

    @Override
    protected Mensaje obtenerDesdeCursor(Cursor cursor) {
        Mensaje output = new Mensaje();
        // A SQL NULL column is skipped, so that field keeps the new Mensaje's default. The column
        // must be in the cursor's projection, which both queries above include.
        if (!cursor.isNull(cursor.getColumnIndex(BaseColumns._ID))) {
            output.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        }
        if (!cursor.isNull(cursor.getColumnIndex(TaxistaOpenHelper.MensajeTabla.Columnas.CONTENIDO))) {
            output.setContenido(cursor.getString(cursor.getColumnIndex(TaxistaOpenHelper.MensajeTabla.Columnas.CONTENIDO)));
        }
        return output;
    }
}
