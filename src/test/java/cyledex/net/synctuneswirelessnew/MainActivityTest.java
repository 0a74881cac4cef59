/*
 * Drives MainActivity under Robolectric through AppHost. setUp writes the preferences and picks a
 * free port, and each test launches the activity with or without a bound SyncService. The tests
 * then read the RecyclerView cards and the ip, port and ssid texts, or check which activity or
 * service the activity started. tearDown destroys the service, so every test starts without one.
 */
package cyledex.net.synctuneswirelessnew;

import static cyledex.net.synctuneswirelessnew.service.AppHost.app;
import static cyledex.net.synctuneswirelessnew.service.AppHost.cards;
import static cyledex.net.synctuneswirelessnew.service.AppHost.launchMain;
import static cyledex.net.synctuneswirelessnew.service.AppHost.text;
import static cyledex.net.synctuneswirelessnew.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.service.AppHost;
import cyledex.net.synctuneswirelessnew.service.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Port 0 makes AppHost take a free port from ServerSocket(0), so runs don't clash on a
        // fixed one.
        AppHost.setUp(0);
    }

    @After
    public void tearDown() {
        AppHost.stopService();
    }

    /**
     * Joins the three panel texts with spaces, so without wifi the result is "---- ---- ----".
     */
    private static String panel(Activity a) {
        View root = a.getWindow().getDecorView();
        return text(root, R.id.ip) + " " + text(root, R.id.port) + " " + text(root, R.id.ssid);
    }

    @Test
    public void withoutWifiAndServiceShowsBothCardsAndStartsTheService() {
        // launchMain(false) declares SyncService unbindable, so no service answers. The activity
        // still asks to start it, which the last assertion reads from the started services.
        MainActivity main = launchMain(false).get();

        List<String> cards = cards(main);
        assertEquals(2, cards.size());
        assertTrue(cards.get(0).startsWith("Connect Wifi: "));
        assertTrue(cards.get(1).startsWith("Enable Sync"));
        assertEquals("---- ---- ----", panel(main));
        assertEquals(SyncService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void runningServiceWithWifiShowsReadyPathAndCountCardsAndThePort() throws Exception {
        // Sets both the WifiInfo, with SSID "HostWifi", and an active connected wifi network.
        AppHost.wifi("10.0.0.7");
        MainActivity main = launchMain(true).get();

        // The path and count cards come only after the service answers over the binding, so the
        // looper is turned until the third card shows counts; waitFor fails after twenty seconds.
        waitFor(() -> cards(main).size() == 3 && cards(main).get(2).startsWith("Sync Count: 0 Audio 0 Video"));
        List<String> cards = cards(main);
        assertTrue(cards.get(0).startsWith("Ready to Sync"));
        assertTrue(cards.get(1).startsWith("Sync to: "));
        // The SSID keeps its quotes, and the port is the one AppHost chose in setUp.
        assertEquals("10.0.0.7 " + AppHost.port + " \"HostWifi\"", panel(main));
    }

    @Test
    public void unwritableSyncLocationShowsOnlyThatCard() throws Exception {
        // The test needs this location to be unwritable, so that only the error card shows.
        AppHost.prefs().edit().putString("sdcard_location", "/proc/no-such-card").commit();
        AppHost.wifi("10.0.0.7");
        MainActivity main = launchMain(true).get();

        waitFor(() -> cards(main).size() == 1 && cards(main).get(0).startsWith("Sync location is not writable: "));
    }

    @Test
    public void serviceSwitchedOffInSettingsIsStopped() {
        ActivityController<MainActivity> main = launchMain(true);
        AppHost.prefs().edit().putBoolean("service_on", false).commit();
        // The pause and resume let the activity see the changed preference; the assertion expects
        // a stop request for SyncService.
        main.pause().resume();

        assertEquals(SyncService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wifiBroadcastsMoveTheIpPanel() throws Exception {
        MainActivity main = launchMain(false).get();

        AppHost.wifi("10.1.2.3");
        // The wifi state changes first, then the broadcast is sent, then idle delivers it on the
        // main looper. The port stays "----" because no service was bound.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals("10.1.2.3 ---- \"HostWifi\"", panel(main));

        // wifi(null) clears the active network, so all three fields go back to "----".
        AppHost.wifi(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals("---- ---- ----", panel(main));
    }

    @Test
    public void receivingEventOpensSyncingActivity() throws Exception {
        launchMain(true);
        try (AppHost.Desktop desktop = new AppHost.Desktop()) {
            // The header announces three bytes but sends none, so the server is left receiving
            // that file. The try then closes the socket.
            desktop.write("PUT 3 Artist/Album/Song.mp3");
            waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        }
        // waitFor only peeks, so the started intent is still there for getNextStartedActivity.
        assertEquals(SyncingActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpButtonsStartWhatTheyName() {
        MainActivity main = launchMain(false).get();
        // The first card's own button, through RVAdapter and InfoDisplayManager
        RecyclerView rv = main.findViewById(R.id.rv);
        // The first card is the "Connect Wifi" one, and its button opens the wifi settings.
        rv.getChildAt(0).findViewById(R.id.button_recyleview).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Each pair gives a HELP_BUTTONS constant and a text that the started intent must contain,
        // either as its action, data, category or component.
        String[][] expected = {
                {"UNINSTALL_APP", android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS},
                {"WRITE_PRROTECTED", SettingsActivity.class.getName()},
                {"OPEN_APP_PREFS", SettingsActivity.class.getName()},
                {"DESKTOP_APP_LINK", main.getString(R.string.desktop_app_url)},
                {"PLAY_MUSIC", Intent.CATEGORY_APP_MUSIC}};
        for (String[] e : expected) {
            // onClick picks its action from the view's tag, so a bare Button with the tag is
            // enough.
            Button b = new Button(main);
            b.setTag(InfoDisplayManager.HELP_BUTTONS.valueOf(e[0]));
            main.onClick(b);
            Intent next = shadowOf(main).getNextStartedActivity();
            // Searching toUri(0) plus the component covers intents that carry only an action, data
            // or category as well as explicit ones. e[0] names the failing constant.
            assertTrue(e[0], (next.toUri(0) + next.getComponent()).contains(e[1]));
        }

        Button b = new Button(main);
        b.setTag(InfoDisplayManager.HELP_BUTTONS.SHOW_SYNC_LOCATION);
        main.onClick(b);
        // SHOW_SYNC_LOCATION opens a dialog instead of an activity, and its message begins with
        // the sync path and a newline.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(new Settings(main).getSyncPath() + "\n"));
    }
}
