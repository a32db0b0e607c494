/*
 * Holds received push messages in one MESSAGE table. insert opens and closes the database on each
 * call. getMessages returns an open cursor, which the caller must close.
 */
package galvavex.mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the received push messages in one table.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE MESSAGE (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, title TEXT, imgUrl TEXT, weblink TEXT, date TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public void insert(String message, String title, String imgUrl, String weblink, String date) {
        SQLiteDatabase db = getWritableDatabase();
        // The values are bound as parameters, so quotes in a message are stored as plain text.
        db.execSQL("INSERT INTO MESSAGE (message, title, imgUrl, weblink, date) VALUES (?, ?, ?, ?, ?);",
                new Object[]{message, title, imgUrl, weblink, date});
        db.close();
    }

    /**
     * The stored messages, newest first.
     */
    public Cursor getMessages() {
        // _id is selected because cursor adapters require it. The autoincrement ids grow with each
        // insert, so descending order puts the newest first.
        return getReadableDatabase().rawQuery("SELECT _id, title, message, date FROM MESSAGE ORDER BY _id DESC", null);
    }
}
