/*
 * SQLite store of a few login values in one table of id and text. One helper per process is built
 * on the application context. To store a value, a caller checks for the row with QueryBeingClass,
 * then uses AddClass for a new id or UpdateClass for an existing one. DeleteClass removes a row.
 */
package cn.valrano.shop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The login values, one row a class id: 1 = selected shop no, 2 = auth token, 3 = push alias.
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "shop.db";
    private static final String TABLE = "class";
    private static DataBaseOpenHelper instance;

    private DataBaseOpenHelper(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising the version would keep the old
        // table as it is.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DataBaseOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DataBaseOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so a second AddClass with the same id does not add a row.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return whether a row for id exists
     */
    public boolean QueryBeingClass(int id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // True when the query matched a row, false for an unknown id.
            return cursor.moveToFirst();
        }
    }

    /**
     * @return the text of row id, or null when there is none
     */
    public String QueryClass(int id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // Column 0 is name, the only column asked for; a stored null also comes back as null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void AddClass(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        // insert reports a failure such as a taken id by returning -1 rather than throwing, and
        // that result is ignored here.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void UpdateClass(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // An id with no row changes nothing and inserts nothing.
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void DeleteClass(int id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
