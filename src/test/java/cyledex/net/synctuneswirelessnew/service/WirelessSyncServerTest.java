/*
 * Tests the wireless sync service under Robolectric. Each test starts SyncService, talks to it
 * through AppHost's desktop client over TCP or listens for its UDP announcement, and checks both
 * the answers and the status events that setUp starts recording. startServer waits for READY and
 * then clears the events. Later assertions therefore compare only the statuses a test itself
 * causes, which statuses() joins in the order they arrived. tearDown stops the service after each
 * test.
 */
package cyledex.net.synctuneswirelessnew.service;

import static cyledex.net.synctuneswirelessnew.service.AppHost.app;
import static cyledex.net.synctuneswirelessnew.service.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener.SyncEvent;

@RunWith(RobolectricTestRunner.class)
public class WirelessSyncServerTest {
    private List<SyncEvent> events;
    private String syncPath;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp(0);
        events = AppHost.recordSyncEvents();
        // The trailing slash lets tests build file paths by appending a relative sync path.
        syncPath = new Settings(app()).getSyncPath() + "/";
    }

    @After
    public void tearDown() {
        AppHost.stopService();
    }

    private void startServer() throws Exception {
        AppHost.startService(new Intent(app(), SyncService.class));
        // Clearing only after READY keeps startup events out of each test's expected status
        // string.
        waitFor(() -> statuses().equals("READY"));
        events.clear();
    }

    private String statuses() {
        List<String> s = new ArrayList<>();
        for (SyncEvent e : events) s.add(e.getStatus().toString());
        return String.join(" ", s);
    }

    @Test
    public void putHasAndDelSyncTheFileAndTellTheListeners() throws Exception {
        startServer();
        // A second start leaves the running server as it is.
        AppHost.startService(new Intent(app(), SyncService.class));
        byte[] song = "a song".getBytes(StandardCharsets.UTF_8);
        File file = new File(syncPath + "Artist/Album/Song.mp3");
        try (AppHost.Desktop desktop = new AppHost.Desktop()) {
            assertEquals(app().getPackageName(), new JSONObject(desktop.hello).getString("package"));
            assertEquals("OK", desktop.send("PUT 6 Artist/Album/Song.mp3", song));
            // The size in HAS must match the stored file: "a song" is 6 UTF-8 bytes, so 6 answers
            // YES and 7 answers NO.
            assertEquals("YES", desktop.send("HAS 6 Artist/Album/Song.mp3", new byte[0]));
            assertEquals("NO", desktop.send("HAS 7 Artist/Album/Song.mp3", new byte[0]));
            assertArrayEquals(song, Files.readAllBytes(file.toPath()));
            assertEquals("OK", desktop.send("DEL Artist/Album/Song.mp3", new byte[0]));
            // The first DEL removed the file, so deleting it again answers NO.
            assertEquals("NO", desktop.send("DEL Artist/Album/Song.mp3", new byte[0]));
            desktop.write("BYE");
        }
        // The first event is RECEIVING, and its parameter is the absolute path under the sync
        // folder, not the relative path that was sent.
        waitFor(() -> statuses().equals("RECEIVING RECEIVED REFRESH_EXISTING REMOVED CONN_CLOSED READY"));
        assertEquals(file.getPath(), events.get(0).getParam());
        assertFalse(file.exists());
        assertFalse(SyncService.isSyncing());

        AppHost.stopService();
        waitFor(() -> statuses().endsWith("STOPPED"));
    }

    @Test
    public void pathOutOfTheSyncFolderIsRefusedAndEndsTheConnection() throws Exception {
        startServer();
        try (AppHost.Desktop desktop = new AppHost.Desktop()) {
            // "Artist/../../Song.mp3" climbs one level above the sync folder, so the server must
            // answer with an ERR line.
            assertTrue(desktop.send("PUT 1 Artist/../../Song.mp3", new byte[1]).startsWith("ERR "));
            assertEquals("", desktop.readLine());
        }
        waitFor(() -> statuses().equals("CONN_CLOSED READY"));
        // This is where the refused path would have landed: the sync folder's parent.
        assertFalse(new File(syncPath).getParentFile().toPath().resolve("Song.mp3").toFile().exists());
    }

    @Test
    public void portInUseFailsTheStartAndStopsTheService() throws Exception {
        // Holding the port first makes the server's bind fail.
        try (ServerSocket taken = new ServerSocket(AppHost.port)) {
            AppHost.startService(new Intent(app(), SyncService.class));
            waitFor(() -> statuses().equals("FAILSTART"));
            assertTrue(shadowOf(AppHost.service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void announcesAddressPortAndPackage() throws Exception {
        AppHost.wifi("10.9.8.7");
        // The listener is bound before the server starts so the first announcement isn't missed,
        // and the 20-second timeout stops the test from hanging if none arrives.
        try (DatagramSocket listener = new DatagramSocket(4446)) {
            listener.setSoTimeout(20000);
            startServer();
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            listener.receive(packet);
            JSONObject announcement = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals("10.9.8.7", announcement.getString("ip"));
            assertEquals(AppHost.port, announcement.getInt("port"));
            assertEquals(app().getPackageName(), announcement.getString("package"));
        }
    }
}
