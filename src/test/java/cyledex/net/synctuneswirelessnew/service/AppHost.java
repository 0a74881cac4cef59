package cyledex.net.synctuneswirelessnew.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cyledex.net.synctuneswirelessnew.MainActivity;
import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.common.SyncEventBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer.SyncServerListener;
import media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part that Robolectric leaves to the start class and the tests: the device's wifi,
 * the settings that keep everything on this machine, the media store's stand-in, launching
 * MainActivity and starting the SyncService it asks for, as Android would.
 */
public class AppHost {
    public static ServiceController<SyncService> service = null;
    public static int port;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.prefname), 0);
    }

    /** Announcements go to 127.0.0.1, the server takes a free port, the media store's stand-in serves "media". */
    public static void setUp(int port) throws Exception {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        AppHost.port = port;
        prefs().edit().putString("announce_address", "127.0.0.1").putString("port", Integer.toString(port)).commit();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Gives the device wifi with that address, or none when null. */
    public static void wifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ip != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(info).setSSID("HostWifi");
        }
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ip == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /**
     * Launches MainActivity from the launcher intent. With runService, the service it asks for is
     * started and bound before the screen shows; else binding it fails.
     */
    public static ActivityController<MainActivity> launchMain(boolean runService) {
        ComponentName component = new ComponentName(app(), SyncService.class);
        if (runService) {
            // Robolectric connects a client at the next idle, Android only after onStartCommand:
            // the service is built first, so that its start can come before that idle.
            service = Robolectric.buildService(SyncService.class).create();
            shadowOf(app()).setComponentNameAndServiceForBindService(component, service.get().onBind(null));
        } else {
            shadowOf(app()).declareComponentUnbindable(component);
        }
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch)
                .create().start().postCreate(null).resume();
        Intent requested = shadowOf(app()).peekNextStartedService();
        if (runService && requested != null) {
            startService(requested);
        }
        main.visible();
        idle();
        return main;
    }

    /** Starts the service from that intent as Android would, and tells Robolectric that it runs. */
    public static void startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(SyncService.class, intent).create();
        }
        service.get().onStartCommand(intent, 0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = intent.getComponent();
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // On a device the scanner thread has its handler long before a client's first call.
        while (service.get().msThread.getHandler() == null) {
            Thread.yield();
        }
    }

    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Turns the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** The sync events that SyncService broadcasts, as the app's receiver rebuilds them. */
    public static List<SyncServerListener.SyncEvent> recordSyncEvents() {
        List<SyncServerListener.SyncEvent> events = new ArrayList<>();
        SyncEventBroadcastReceiver receiver = new SyncEventBroadcastReceiver();
        receiver.addListener(events::add);
        app().registerReceiver(receiver, new IntentFilter(SyncService.BRODCAST_ACTION));
        return events;
    }

    /** Each card's title and text, one string per card, as RVAdapter binds them. */
    public static List<String> cards(MainActivity main) {
        idle();
        RecyclerView rv = main.findViewById(R.id.rv);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(holder, i);
            cards.add(text(holder.itemView, R.id.person_name) + ": " + text(holder.itemView, R.id.person_age));
        }
        return cards;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A connection to the sync server, speaking its line protocol. */
    public static class Desktop implements AutoCloseable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        public final String hello;

        public Desktop() throws Exception {
            socket = new Socket("127.0.0.1", port);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            hello = readLine();
        }

        /** Writes the line and the data after it, and reads the answer. */
        public String send(String line, byte[] data) throws Exception {
            write(line);
            out.write(data);
            out.flush();
            return readLine();
        }

        public void write(String line) throws Exception {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        public String readLine() throws Exception {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n' && b >= 0; ) {
                line.write(b);
            }
            return line.toString("UTF-8");
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
