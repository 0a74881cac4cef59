/*
 * Stores full file paths in the SyncedFiles SQLite table and answers add, remove and lookup
 * requests on them. init must run before any query method, since it creates the helper that every
 * database open goes through, and free closes that helper. Each query method that opens its own
 * handle closes it again before returning. The private overloads accept an already-open handle, so
 * addPaths can check for duplicates on its own connection without that connection being closed
 * mid-loop. The where clause is built by placing the caller's operator, such as = or LIKE, before
 * a bound ? placeholder, so the path itself goes in as a query argument.
 */
package cyledex.net.synctuneswirelessnew.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SyncedFilesSQLDBManager implements SyncedFilesDBManager {
    private static final String COMPONENT = "SyncedFilesSQLDBManager";
    /**
     * Set by init; both getSqlDB helpers open the database through it.
     */
    private SyncedFilesDbHelper mDbHelper = null;
    private Context context = null;

    public SyncedFilesSQLDBManager(Context ctx){
        this.context = ctx;
    }

    @Override
    public boolean init(){
        mDbHelper = new SyncedFilesDbHelper(this.context);

        return true;
    }

    @Override
    public boolean free() {
        mDbHelper.close();

        return true;
    }

    @Override
    public List<String> getMatchingPaths(String likeClause, String pathName) {
        return getMatchingPaths(likeClause, pathName, null);
    }

    // opens and closes its own database when none is passed in
    private  List<String> getMatchingPaths(String likeClause, String pathName, SQLiteDatabase db){
        // True when this call opened the database itself and so must close it; a handle passed in
        // by a caller stays open for the caller's later work.
        boolean leaveDbOpen = false;

        if(db == null) {
            leaveDbOpen = true;
            db = getSqlDBReadable();
        }

        // Returns null rather than an empty list when the database could not be opened, so callers
        // must tell the two apart.
        if(db == null)
            return null;

        ArrayList<String> pathNames = new ArrayList<>();

        // Example: likeClause "=" and pathName "/music/a.mp3" give "fullpath = ?", which matches
        // only that exact path; "LIKE" with "/music/%" matches every path under that folder.
        Cursor cursor = db.query(
                "SyncedFiles",   // The table to query
                new String[]{"_id", "fullpath"},             // The array of columns to return (pass null to get all)
                "fullpath " + likeClause + " ?",              // The columns for the WHERE clause
                new String[]{pathName},          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                "fullpath DESC"          // The sort order
        );

        while (cursor.moveToNext()){
            // Column 1 is fullpath, the second entry of the requested column array; _id is fetched
            // but not read.
            pathNames.add(cursor.getString(1));
        }

        cursor.close();

        if(leaveDbOpen == true){
            db.close();
            Log.d(COMPONENT, "db closed");
        }

        return pathNames;
    }

    @Override
    public int removeMatchingPaths(String likeClause, String pathName) {
        return removeMatchingPaths(likeClause, pathName, null);
    }

    private int removeMatchingPaths(String likeClause, String pathName, SQLiteDatabase db){
        boolean leaveDbOpen = false;

        if(db == null) {
            leaveDbOpen = true;
            db = getSqlDBReadable();
        }

        // -1 signals that no database handle could be obtained, which keeps it distinct from a
        // result of 0 rows deleted.
        if(db == null)
            return -1;

        // Define 'where' part of query.
        // Specify argument placeholders
        String selection = "fullpath " + likeClause + " ?";

        // delete returns the number of rows removed, and that count is passed straight back.
        int count = db.delete("SyncedFiles", selection, new String[]{pathName} );

        if(leaveDbOpen == true){
            db.close();
            Log.d(COMPONENT, "db closed");
        }

        return count;
    }

    @Override
    public int addPaths(List<String> pathNames) {
        // One writable handle serves the whole list, including the duplicate checks, and is closed
        // once after the loop.
        SQLiteDatabase db = getSqlDBWritable();

        if(db == null)
            return -1;

        int addedCount = 0;

        for(String pathName : pathNames){
            // check if not already existing
            if(contains(pathName, db) == true)
                continue; // ignore existing paths

            ContentValues values = new ContentValues();
            values.put("fullpath", pathName);

            long returnCode = db.insert(
                    "SyncedFiles",
                    "fullpath",
                    values);

            // insert returns the new row id, or -1 on failure, so only successful rows are
            // counted; three new paths with one failed insert return 2.
            if(returnCode >= 0)
                addedCount++;
        }

        db.close();

        return addedCount;
    }

    @Override
    public int removePaths(List<String> pathNames) {
        SQLiteDatabase db = getSqlDBWritable();

        if(db == null)
            return -1;

        int removedCount = 0;

        for(String pathName : pathNames){
            // Each entry acts as a prefix: "/music/" plus "%" removes every stored path beginning
            // with /music/, so the total can exceed the list length; % or _ inside a path also act
            // as LIKE wildcards.
            removedCount += db.delete("SyncedFiles",
                    "fullpath LIKE ?",
                    new String[]{pathName + "%"});
        }

        db.close();

        return removedCount;
    }

    private boolean contains(String pathName, SQLiteDatabase db) {
        // Passing the caller's open handle on to getMatchingPaths means that method leaves it
        // open.
        if((pathName == null) || (db == null)) {
            throw new IllegalArgumentException("Null arguments are not acceptable");
        }

        List<String> matchingPaths = getMatchingPaths("=", pathName, db);

        // A null result, meaning the database was unavailable, is treated as not present.
        return (matchingPaths != null) && (matchingPaths.size() > 0);
    }

    private SQLiteDatabase getSqlDBWritable(){
        SQLiteDatabase dbWritable = null;

        // Open failures are logged and turned into a null return, which each caller maps to its
        // own failure value, null or -1.
        try {
            dbWritable = mDbHelper.getWritableDatabase();
        } catch (SQLiteException exc){
            Log.d(COMPONENT, exc.toString());
        }

        return dbWritable;
    }

    private SQLiteDatabase getSqlDBReadable(){
        SQLiteDatabase dbReadable = null;

        try {
            dbReadable = mDbHelper.getReadableDatabase();
        } catch (SQLiteException exc){
            Log.d(COMPONENT, exc.toString());
        }

        return dbReadable;
    }
}
