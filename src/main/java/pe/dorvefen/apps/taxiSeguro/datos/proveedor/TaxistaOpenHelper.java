/*
 * Defines the app's SQLite schema at version 2, with a Mensaje table and a MensajePersonalizado
 * table, plus the name constants the DAOs use to reach them. SQLiteOpenHelper calls onCreate for a
 * new database file and onUpgrade when an existing file has a lower version than the one passed to
 * the constructor.
 */
package pe.dorvefen.apps.taxiSeguro.datos.proveedor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class TaxistaOpenHelper extends SQLiteOpenHelper {

    public TaxistaOpenHelper(Context contexto){
        // The null factory gives default cursors. Raising the version number here is what makes
        // existing installs run onUpgrade.
        super(
                contexto,
                "pe.dorvefen.apps.taxiSeguro.db",
                null,
                2 // revisar constantes de clase
        );
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declaring _id as INTEGER PRIMARY KEY makes it the rowid, so inserts that omit it get a
        // fresh id.
        db.execSQL("CREATE TABLE " +
                MensajeTabla.NOMBRE_TABLA + "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    MensajeTabla.Columnas.CONTENIDO + " TEXT" +
                ")"
        );
        db.execSQL("CREATE TABLE " +
                MensajePersonalizadoTabla.NOMBRE_TABLA + "(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                MensajePersonalizadoTabla.Columnas.CONTENIDO + " TEXT, " +
                MensajePersonalizadoTabla.Columnas.CODIGO + " TEXT" +
                ")"
        );
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int olderVersion, int newVersion) {
        // Only a version 1 file is migrated. For 1 to 2, the personalized table is dropped if
        // present and recreated empty, while Mensaje and its rows stay intact. Any other old
        // version changes nothing.
        if(olderVersion == 1){
            // agregar nueva tabla
            Log.d("Base de datos", "actualizando de version 1");
            db.execSQL("DROP TABLE IF EXISTS '" +
                    MensajePersonalizadoTabla.NOMBRE_TABLA + "'"
            );
            // This statement must match the one in onCreate, so that upgraded and new databases
            // share one schema.
            db.execSQL("CREATE TABLE " +
                    MensajePersonalizadoTabla.NOMBRE_TABLA + "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    MensajePersonalizadoTabla.Columnas.CONTENIDO + " TEXT, " +
                    MensajePersonalizadoTabla.Columnas.CODIGO + " TEXT" +
                    ")"
            );
        }
    }

    public static final class MensajeTabla {
        // constantes para identificar la tabla y columnas
        public static final String NOMBRE_TABLA = "Mensaje";

        /**
         * Implementing BaseColumns also exposes _ID through this class.
         */
        public  static final class Columnas implements BaseColumns {
            public static final String CONTENIDO = "contenido";
        }
    }
    public static final class MensajePersonalizadoTabla {
        // constantes para identificar la tabla y columnas
        public static final String NOMBRE_TABLA = "MensajePersonalizado";

        public  static final class Columnas implements BaseColumns {
            public static final String CONTENIDO = "contenido";
            public static final String CODIGO = "codigo";
        }
    }
}
