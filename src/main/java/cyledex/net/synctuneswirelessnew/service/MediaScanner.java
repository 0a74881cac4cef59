/*
 * Writes sync results straight into the system media store through a ContentResolver, covering the
 * audio, video and audio playlist tables. Inserts fill missing tags from the file's folders,
 * deletes and lookups match the DATA column exactly, and counts take every row whose path lies
 * under a folder. Playlists are rebuilt from .m3u files, and entries whose song has no audio row
 * yet are left out, so songs must be inserted before processPlaylists runs.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Utils;

/**
 * Custom MediaScanner that directly modifies the Android media database through the
 * ContentResolver. Media rows are keyed by the file's full path (the DATA column).
 */
public class MediaScanner {
    private static final String COMPONENT = "SYNCTUNES_MediaScanner";
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    /**
     * An exact-match filter on DATA, so a lookup needs the same full path string the row was
     * stored with.
     */
    private static final String WHERE_PATH = MediaStore.MediaColumns.DATA + " = ?";

    private ContentResolver resolver = null;

    public MediaScanner(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Empty tags are taken from the path: file name, its folder and the folder above. Returns
     * the new row's id, or -1 on failure.
     */
    public long insertSong(String path, String title, String artist, String album) {
        return insertMedia(AUDIO, path, title, artist, album);
    }

    public long insertVideo(String path, String title, String artist, String album) {
        return insertMedia(VIDEO, path, title, artist, album);
    }

    private long insertMedia(Uri table, String path, String title, String artist, String album) {
        // Tags come from the path, so ".../Artist/Album/Song.mp3" gives {"Song", "Album",
        // "Artist"}; each is used only where the passed tag is empty.
        String[] tags = Utils.getLastThreeComponentsFromPath(path, true);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, Utils.getMimeType(path));
        values.put(MediaStore.MediaColumns.TITLE, title.isEmpty() ? tags[0] : title);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, album.isEmpty() ? tags[1] : album);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist.isEmpty() ? tags[2] : artist);
        // insert returns null on failure, reported as -1; otherwise the id is the last segment of
        // the new row's URI.
        Uri row = resolver.insert(table, values);
        return (row == null) ? -1 : ContentUris.parseId(row);
    }

    public boolean containsSong(String path) {
        // findId gives -1 for a missing path, so any id of 0 or above counts as present.
        return findId(AUDIO, path) >= 0;
    }

    public boolean containsVideo(String path) {
        return findId(VIDEO, path) >= 0;
    }

    public long deleteSong(String path) {
        // Returns the number of rows removed, 0 when none matched.
        return resolver.delete(AUDIO, WHERE_PATH, new String[]{path});
    }

    public long deleteVideo(String path) {
        return resolver.delete(VIDEO, WHERE_PATH, new String[]{path});
    }

    /**
     * Removes any media row of that path.
     */
    public long deleteFile(String path) {
        // Sums both counts, e.g. 1 for a file stored only as audio.
        return deleteSong(path) + deleteVideo(path);
    }

    /**
     * Each existing .m3u becomes a playlist named after the file, replacing one of the same name.
     * Its members are the songs of its entries that are already in the store, in order. Lines
     * starting with # are skipped, and relative entries are taken from the playlist's folder.
     */
    public void processPlaylists(List<String> m3uPaths) {
        for (String m3uPath : m3uPaths) {
            File m3u = new File(m3uPath);
            if (!m3u.exists()) {
                continue;
            }
            String name = Utils.getFileNameFromPath(m3uPath, true);
            // Deleting by name first means a re-synced playlist replaces the old one instead of
            // adding a second with the same name.
            deletePlaylistByName(name);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            values.put(MediaStore.Audio.Playlists.DATA, m3uPath);
            Uri playlist = resolver.insert(PLAYLISTS, values);
            // Without a new row there is no id to attach members to, so this file is skipped.
            if (playlist == null) {
                continue;
            }
            Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(playlist));

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(m3u), StandardCharsets.UTF_8))) {
                // The counter advances only for inserted members, so skipped lines leave no gaps:
                // entries A, a comment, an unknown B, then C give A order 0 and C order 1.
                int order = 0;
                String entry;
                while ((entry = reader.readLine()) != null) {
                    entry = entry.trim();
                    if (entry.isEmpty() || entry.startsWith("#")) {
                        continue;
                    }
                    // resolveSibling resolves against the playlist's folder, so "Album/Song.mp3"
                    // in "/m/list.m3u" becomes "/m/Album/Song.mp3"; an absolute entry stays as it
                    // is, and normalize folds "." and ".." steps.
                    long audioId = findId(AUDIO, m3u.toPath().resolveSibling(entry).normalize().toString());
                    if (audioId < 0) {
                        continue;
                    }
                    ContentValues member = new ContentValues();
                    member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
                    member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
                    resolver.insert(members, member);
                }
            } catch (IOException e) {
                // A read error keeps the playlist row with the members added so far.
                Log.d(COMPONENT, String.format("Cannot read playlist %s: %s", m3uPath, e));
            }
        }
    }

    public int deletePlaylistByName(String name) {
        // Removes every playlist with that name and returns how many were removed.
        return resolver.delete(PLAYLISTS, MediaStore.Audio.Playlists.NAME + " = ?", new String[]{name});
    }

    public int deletePlaylistByPath(String path) {
        return resolver.delete(PLAYLISTS, WHERE_PATH, new String[]{path});
    }

    public int countSyncedAudio(String dir) {
        return countUnder(AUDIO, dir);
    }

    public int countSyncedVideo(String dir) {
        return countUnder(VIDEO, dir);
    }

    public int countPlaylists(String dir) {
        return countUnder(PLAYLISTS, dir);
    }

    private int countUnder(Uri table, String dir) {
        // The slash before % keeps sibling folders out: "/m/Music" matches "/m/Music/a.mp3" and
        // deeper files, but not "/m/Music2/a.mp3".
        Cursor c = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{Utils.appendSlashIfNeeded(dir) + "%"}, null);
        // A null cursor counts as zero rows.
        if (c == null) {
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The row id of that path, -1 when it is not in the table.
     */
    private long findId(Uri table, String path) {
        Cursor c = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, WHERE_PATH, new String[]{path}, null);
        if (c == null) {
            return -1;
        }
        // Only the first match is used when several rows share a path.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }
}
