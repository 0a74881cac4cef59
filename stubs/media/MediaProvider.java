/*
 * Stand-in for Android's media store provider (authority "media"), which Robolectric does not
 * have. It keeps the audio, video, playlist and playlist-member rows that the app's MediaScanner
 * writes in an in-memory SQLite database, for the URIs MediaScanner uses:
 * external/audio/media, external/video/media, external/audio/playlists and
 * external/audio/playlists/<id>/members. As the real one does, it drops a playlist's members with
 * the playlist. Register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
    private static final String MEDIA_COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, title TEXT, album TEXT, artist TEXT)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio " + MEDIA_COLUMNS);
        db.execSQL("CREATE TABLE video " + MEDIA_COLUMNS);
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.endsWith("/members")) return "members";
        if (path.endsWith("/playlists")) return "playlists";
        return path.startsWith("/external/video/") ? "video" : "audio";
    }

    // A members URI limits the rows to its playlist: its id joins the selection's arguments.
    private static String selection(Uri uri, String selection) {
        if (!table(uri).equals("members")) return selection;
        return "playlist_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] args) {
        if (!table(uri).equals("members")) return args;
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        all[0] = uri.getPathSegments().get(3);
        if (n > 0) System.arraycopy(args, 0, all, 1, n);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (table(uri).equals("members")) row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        long id = db.insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection(uri, selection), args(uri, args), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri), selection(uri, selection), args(uri, args));
        db.delete("members", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("MediaScanner does not update rows");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
