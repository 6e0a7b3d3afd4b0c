/*
 * Stores MensajePersonalizado entities in the MensajePersonalizado table, whose rows carry a
 * generated id, a content text and a code text. Writes copy both texts from the entity into
 * ContentValues. Reads project all three columns and turn each row into an entity through
 * obtenerDesdeCursor. A new column therefore has to be added to each projection, to both writes
 * and to that mapper. Beyond the generic BaseDao operations, obtenerPorCodigo lists every row
 * sharing a code. Each method opens its own database from the helper and closes it before
 * returning.
 */
package pe.dorvefen.apps.taxiSeguro.datos.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import pe.dorvefen.apps.taxiSeguro.datos.entidades.MensajePersonalizado;
import pe.dorvefen.apps.taxiSeguro.datos.proveedor.TaxistaOpenHelper;

public class MensajePersonalizadoDao extends BaseDao<MensajePersonalizado, Integer> {

    public MensajePersonalizadoDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void crear(MensajePersonalizado entidad) {
        ContentValues values = new ContentValues();
        values.put(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CONTENIDO, entidad.getContenido());
        values.put(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO, entidad.getCodigo());
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        // The id and code are not put, so SQLite assigns _id as the next row id because it is the
        // INTEGER PRIMARY KEY. The returned long is narrowed to int and stored in the entity. When
        // the insert fails, insert gives -1 and the entity gets -1.
        int id = (int) db.insert(TaxistaOpenHelper.MensajePersonalizadoTabla.NOMBRE_TABLA, null, values);
        entidad.setId(id);
        db.close();
    }

    @Override
    public void actualizar(MensajePersonalizado entidad) {
        ContentValues values = new ContentValues();
        values.put(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CONTENIDO, entidad.getContenido());
        // Both text fields are always written. A field that is null on the entity therefore
        // overwrites the stored value with NULL rather than leaving it as it was.
        values.put(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO, entidad.getCodigo());
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        // The update matches the entity's current id, which must have been set by crear or by a
        // read. The id itself is never changed.
        db.update(TaxistaOpenHelper.MensajePersonalizadoTabla.NOMBRE_TABLA, values, BaseColumns._ID + " = ? ", new String[]{String.valueOf(entidad.getId())});
        db.close();
    }

    @Override
    public MensajePersonalizado obtenerPorId(Integer llave) {
        MensajePersonalizado output = null;
        SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TaxistaOpenHelper.MensajePersonalizadoTabla.NOMBRE_TABLA,
                new String[]{
                        BaseColumns._ID,
                        TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CONTENIDO,
                        TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO
                },
                BaseColumns._ID + " = ? ",
                new String[]{String.valueOf(llave)},
                null,
                null,
                null);
        // _id is the primary key, so at most one row can match. With no match, null is returned.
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
    public List<MensajePersonalizado> obtenerTodos() {
        List<MensajePersonalizado> output = new ArrayList<>();
        SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TaxistaOpenHelper.MensajePersonalizadoTabla.NOMBRE_TABLA,
                new String[]{
                        BaseColumns._ID,
                        TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CONTENIDO,
                        TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO
                },
                null,
                null,
                null,
                null,
                null);
        // Each row becomes a new entity. An empty table yields an empty list.
        while (cursor.moveToNext()) {
            output.add(this.obtenerDesdeCursor(cursor));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        db.close();
        return output;
    }

    /**
     * The schema does not make codigo unique, so several rows can share one code. All of them are
     * returned in one list, or an empty list when none match.
     */
    public List<MensajePersonalizado> obtenerPorCodigo(String codigo) {
        List<MensajePersonalizado> output = new ArrayList<>();
        SQLiteDatabase db = this.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TaxistaOpenHelper.MensajePersonalizadoTabla.NOMBRE_TABLA,
                new String[]{
                        BaseColumns._ID,
                        TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CONTENIDO,
                        TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO
                },
                TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO + " = ? ",
                new String[]{codigo},
                null,
                null,
                null);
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
        db.delete(TaxistaOpenHelper.MensajePersonalizadoTabla.NOMBRE_TABLA, BaseColumns._ID + " = ? ", new String[]{String.valueOf(llave)});
        db.close();
    }

    @Override
    public void eliminarTodos() {
        SQLiteDatabase db = this.getDbHelper().getWritableDatabase();
        // A null where clause removes every row but keeps the table.
        db.delete(TaxistaOpenHelper.MensajePersonalizadoTabla.NOMBRE_TABLA, null, null);
        db.close();
    }

    @Override
    protected MensajePersonalizado obtenerDesdeCursor(Cursor cursor) {

        MensajePersonalizado o = new MensajePersonalizado();
        // Each column is read only when it is not SQL NULL, so a NULL leaves that field at the
        // entity's default. All three columns must be in the projection, as every query here
        // ensures.
        if (!cursor.isNull(cursor.getColumnIndex(BaseColumns._ID))) {
            o.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        }
        if (!cursor.isNull(cursor.getColumnIndex(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CONTENIDO))) {
            o.setContenido(cursor.getString(cursor.getColumnIndex(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CONTENIDO)));
        }
        if (!cursor.isNull(cursor.getColumnIndex(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO))) {
            o.setCodigo(cursor.getString(cursor.getColumnIndex(TaxistaOpenHelper.MensajePersonalizadoTabla.Columnas.CODIGO)));
        }
        return o;
    }
}
