/*
 * Checks that files sent over the server's line protocol reach both the media provider registered
 * as "media" and the SyncedFiles record, and that DEL lines remove them again. Each test launches
 * MainActivity with a bound service and wifi. The second test fills the store and the record
 * directly, then uses menu items to prune entries outside the sync folder and to rescan inside it.
 * A second SyncedFilesSQLDBManager on the same database reads what the service recorded.
 */
package cyledex.net.synctuneswirelessnew.service;

import static cyledex.net.synctuneswirelessnew.service.AppHost.app;
import static cyledex.net.synctuneswirelessnew.service.AppHost.cards;
import static cyledex.net.synctuneswirelessnew.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import cyledex.net.synctuneswirelessnew.MainActivity;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.service.db.SyncedFilesSQLDBManager;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    private MainActivity main;
    private String syncPath;
    private SyncedFilesSQLDBManager record;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp(0);
        AppHost.wifi("10.0.0.7");
        main = AppHost.launchMain(true).get();
        syncPath = new Settings(app()).getSyncPath() + "/";
        record = new SyncedFilesSQLDBManager(app());
        // The manager must be initialised before getMatchingPaths or addPaths.
        record.init();
    }

    @After
    public void tearDown() {
        AppHost.stopService();
    }

    /** The media store's rows for that path, or all its rows when path is null. */
    private static String rows(Uri table, String column, String path) {
        // Selects by "_data = ?" with the path, or takes every row when path is null.
        Cursor c = app().getContentResolver().query(table, new String[]{column},
                path == null ? null : "_data = ?", path == null ? null : new String[]{path}, null);
        StringBuilder values = new StringBuilder();
        while (c.moveToNext()) values.append(c.getString(0)).append(";");
        c.close();
        return values.toString();
    }

    private String recorded() {
        // LIKE "%" matches every recorded path; they are joined without a trailing ";".
        return String.join(";", record.getMatchingPaths("LIKE", "%"));
    }

    @Test
    public void syncedSongVideoAndPlaylistReachTheStoreAndTheRecord() throws Exception {
        String song = syncPath + "Artist/Album/Song.mp3", video = syncPath + "Artist/Clip/Clip.mp4",
                playlist = syncPath + "Playlists/Mix.m3u";
        // From Playlists/, the line "../Artist/Album/Song.mp3" points at the synced song.
        byte[] m3u = "#EXTM3U\n../Artist/Album/Song.mp3\n".getBytes(StandardCharsets.UTF_8);
        try (AppHost.Desktop desktop = new AppHost.Desktop()) {
            // Each send writes "PUT <length> <path>" and then that many bytes, here one, and reads
            // the answer line.
            desktop.send("PUT 1 Artist/Album/Song.mp3", new byte[1]);
            desktop.send("PUT 1 Artist/Album/AlbumArt.jpg", new byte[1]);
            desktop.send("PUT 1 Artist/Clip/Clip.mp4", new byte[1]);
            desktop.send("PUT " + m3u.length + " Playlists/Mix.m3u", m3u);
        }
        // AlbumArt.jpg is sent too, yet only the song, the video and the playlist are expected in
        // the record.
        waitFor(() -> recorded().split(";").length == 3);
        assertEquals(String.join(";", playlist, video, song), recorded());
        assertEquals("Song;Album;Artist;", rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", song)
                + rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album", song)
                + rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "artist", song));
        assertEquals("Clip;", rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "title", null));
        assertEquals("Mix;", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null));
        // One playlist row gives "<id>;", and removing ";" leaves the id.
        long playlistId = Long.parseLong(rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", null).replace(";", ""));
        // The playlist's member row must point at the song's audio row.
        assertEquals(rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", song),
                rows(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), "audio_id", null));

        AppHost.service.get().requestSyncStats();
        // The counts card is expected at one audio and one video; the playlist and the art are not
        // counted.
        waitFor(() -> cards(main).get(2).startsWith("Sync Count: 1 Audio 1 Video"));

        try (AppHost.Desktop desktop = new AppHost.Desktop()) {
            // DEL carries no data, so an empty array goes after the line.
            desktop.send("DEL Artist/Album/Song.mp3", new byte[0]);
        }
        waitFor(() -> recorded().split(";").length == 2);
        assertEquals("", rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", null));

        // A connection that only removes a playlist.
        try (AppHost.Desktop desktop = new AppHost.Desktop()) {
            desktop.send("DEL Playlists/Mix.m3u", new byte[0]);
        }
        // Only the video path may remain in the record.
        waitFor(() -> recorded().equals(video));
        assertEquals("", rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", null));
    }

    @Test
    public void menuRemovesMediaOutsideTheSyncFolderAndRescansWhatIsInside() throws Exception {
        MediaScanner store = new MediaScanner(app());
        // syncPath ends in "/", and File drops it, so getParent is the folder that holds the sync
        // folder and "outside" lands beside it.
        File outside = new File(new File(syncPath).getParent(), "Old/Album/Gone.mp3");
        File inside = new File(syncPath + "Artist/Album/Kept.mp3");
        for (File f : Arrays.asList(outside, inside)) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[1]);
            // Both files go into the store and the record directly, without the server.
            store.insertSong(f.getPath(), "", "", "");
            record.addPaths(Collections.singletonList(f.getPath()));
        }

        // The test expects menu item 2 to delete the outside file and drop it from the store and
        // the record, while keeping the inside file.
        assertTrue(shadowOf(main).clickMenuItem(2));
        waitFor(() -> !outside.exists() && recorded().equals(inside.getPath()));
        assertFalse(store.containsSong(outside.getPath()));
        assertTrue(store.containsSong(inside.getPath()));

        // With the song gone from the store only, menu item 1 must scan the sync folder and add
        // Kept.mp3 back.
        store.deleteSong(inside.getPath());
        assertTrue(shadowOf(main).clickMenuItem(1));
        waitFor(() -> store.containsSong(inside.getPath()));
    }
}
