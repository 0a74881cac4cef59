package cyledex.net.synctuneswirelessnew;

import static cyledex.net.synctuneswirelessnew.service.AppHost.app;
import static cyledex.net.synctuneswirelessnew.service.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.SyncEventBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.service.AppHost;
import cyledex.net.synctuneswirelessnew.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. Android launches this app; here Robolectric hosts it and this class does the host's
 * part: wifi at 127.0.0.1, announcements to 127.0.0.1, the media store's stand-in, MainActivity
 * from the launcher intent with the SyncService it starts, and SyncingActivity while a sync runs.
 * It turns the main looper for -Dseconds (60 by default), so that a desktop client can sync on
 * the settings' port meanwhile:
 * mvn -q test -Dtest=StartApp -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Settings settings = new Settings(app());
        AppHost.setUp(settings.port());
        AppHost.wifi("127.0.0.1");
        SyncEventBroadcastReceiver events = new SyncEventBroadcastReceiver();
        events.addListener(event -> System.out.println("Sync event: " + event));
        app().registerReceiver(events, new IntentFilter(SyncService.BRODCAST_ACTION));

        ActivityController<MainActivity> main = AppHost.launchMain(true);
        System.out.println("Port: " + settings.port() + "  Sync folder: " + settings.getSyncPath());
        show(main.get());

        ActivityController<SyncingActivity> syncing = null;
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end || syncing != null) {
            AppHost.idle();
            // SyncingActivity is singleTop: while it shows, further starts of it go to that one.
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (syncing == null && next.getComponent().getClassName().equals(SyncingActivity.class.getName())) {
                    main.pause();
                    syncing = Robolectric.buildActivity(SyncingActivity.class, next).setup();
                    System.out.println("SyncingActivity opened, file: " + text(syncing.get().getWindow().getDecorView(), R.id.filetitle));
                }
            }
            if (syncing != null && (syncing.get().isFinishing() || System.currentTimeMillis() > end)) {
                syncing.pause().stop().destroy();
                syncing = null;
                main.resume();
            }
            Thread.sleep(50);
        }
        AppHost.idle();
        show(main.get());
        main.pause();
        AppHost.stopService();
    }

    private static void show(MainActivity main) {
        View root = main.getWindow().getDecorView();
        System.out.println("IP panel: IP " + text(root, R.id.ip) + "  Port " + text(root, R.id.port) + "  SSID " + text(root, R.id.ssid));
        for (String card : AppHost.cards(main)) {
            System.out.println("Card: " + card);
        }
    }
}
