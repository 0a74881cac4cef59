/*
 * Tests SyncingActivity against a SyncService started straight from an intent. openWhileReceiving
 * first gives the service a RECEIVING event and then builds the activity, which shows that file's
 * name, album and artist. The tests then feed the activity further events directly or open a
 * server connection and check the titles, the album art and the closing of the screen.
 */
package cyledex.net.synctuneswirelessnew;

import static cyledex.net.synctuneswirelessnew.service.AppHost.app;
import static cyledex.net.synctuneswirelessnew.service.AppHost.text;
import static cyledex.net.synctuneswirelessnew.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.service.AppHost;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.Status;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.SyncEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncingActivityTest {
    private String song;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp(0);
        AppHost.startService(new Intent(app(), SyncService.class));
        // Waits until the service has published its first event and is not syncing, so startup
        // events don't mix with the test's own.
        waitFor(() -> !SyncService.isSyncing() && SyncService.lastSyncEvent() != null);
        // The song sits three levels deep, so its file, album and artist names come from the path.
        song = new Settings(app()).getSyncPath() + "/Artist/Album/Song.mp3";
    }

    @After
    public void tearDown() {
        AppHost.stopService();
    }

    /** Opens the screen while the service receives that file, as MainActivity does. */
    private SyncingActivity openWhileReceiving(String path) {
        // The service must hold a RECEIVING event before the activity is built without an intent.
        AppHost.service.get().onSyncEvent(new SyncEvent(Status.RECEIVING, path));
        return Robolectric.buildActivity(SyncingActivity.class).setup().get();
    }

    private static String titles(SyncingActivity a) {
        View root = a.getWindow().getDecorView();
        // Returns the file, album and artist titles joined by "/".
        return text(root, R.id.filetitle) + "/" + text(root, R.id.albumtitle) + "/" + text(root, R.id.artisttitle);
    }

    @Test
    public void showsFileAlbumAndArtistAndKeepsThemForAShortPath() {
        SyncingActivity syncing = openWhileReceiving(song);
        // From ".../Artist/Album/Song.mp3": the file name without its extension is "Song", the
        // parent folder is "Album", and the folder above that is "Artist".
        assertEquals("Song/Album/Artist", titles(syncing));

        // "/Short.mp3" has no album or artist folders, and the titles from the previous file stay.
        syncing.onSyncEvent(new SyncEvent(Status.RECEIVING, "/Short.mp3"));
        assertEquals("Song/Album/Artist", titles(syncing));
    }

    @Test
    public void showsTheAlbumArtBesideTheFile() throws Exception {
        File art = new File(new File(song).getParentFile(), "AlbumArt.jpg");
        art.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(art)) {
            // Writes a 64×64 JPEG named AlbumArt.jpg into the song's folder.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SyncingActivity syncing = openWhileReceiving(song);
        // The first file came before the layout; the next one of the album finds the view sized.
        syncing.onSyncEvent(new SyncEvent(Status.RECEIVING, song.replace("Song", "Next")));

        assertNotNull(((ImageView) syncing.findViewById(R.id.albumart)).getDrawable());
        // Once the art shows, the info panel is expected at alpha 0.8.
        assertEquals(0.8f, syncing.findViewById(R.id.syncinfopanel).getAlpha(), 0.001f);
    }

    @Test
    public void readyBroadcastClosesTheScreen() throws Exception {
        SyncingActivity syncing = openWhileReceiving(song);
        assertFalse(syncing.isFinishing());

        // Opening a connection and closing it lets the server return to ready, and that broadcast
        // is what must finish the activity.
        new AppHost.Desktop().close();
        waitFor(syncing::isFinishing);
    }
}
