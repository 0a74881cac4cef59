/*
 * Creates the SyncedFiles table, an integer primary key plus a fullpath text column, when
 * SQLiteOpenHelper first creates SyncedFiles.db. Later opens of an existing file skip onCreate.
 */
package cyledex.net.synctuneswirelessnew.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the "SyncedFiles" table.
 */
public class SyncedFilesDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "SyncedFiles.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and that method leaves
     * the table as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public SyncedFilesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SyncedFiles (_id INTEGER PRIMARY KEY, fullpath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
