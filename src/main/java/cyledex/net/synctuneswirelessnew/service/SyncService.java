/*
 * Runs a foreground Android service that hosts a wireless sync server, announces the device over
 * UDP and keeps the media library in step with synced files. onCreate only builds the server, its
 * listeners and the worker threads. onStartCommand goes foreground, reads Settings and starts the
 * server thread, the multicast announcer, the media scanner thread and the Wi-Fi and wake locks.
 * Sync events from the server thread are posted to a Handler, rebroadcast as Intents and stored as
 * a static last event that isSyncing reads. Scan requests reach the scanner thread as Handler
 * messages, and onDestroy stops and joins each thread in turn.
 */
package cyledex.net.synctuneswirelessnew.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import cyledex.net.synctuneswirelessnew.MainActivity;
import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.BinderInterface.SyncServiceBinder;
import cyledex.net.synctuneswirelessnew.service.BinderInterface.SyncServiceInterface;
import cyledex.net.synctuneswirelessnew.service.syncstats.SyncStatsManager;
import cyledex.net.synctuneswirelessnew.service.sysinfohelper.SysInfoGetter;

import org.json.JSONObject;

public class SyncService extends Service implements WirelessSyncServer.SyncServerListener, SyncServiceInterface {

    /**
     * Intent action for status broadcasts; receivers get the int extra "status", a Status ordinal,
     * and the extra "param".
     */
    public final static String BRODCAST_ACTION = "cyledex.net.syncwifiservice";

    private final static String COMPONENT = "SYNCTUNES_SyncService";
    private static final String NOTIFICATION_CHANNEL_ID = "synctunes_id";
    private static final String NOTIFICATION_MESSAGE = "Ready to sync iTunes";

    /**
     * Static and assigned in onCreate, so it uses the looper of the thread running onCreate;
     * SyncEventBroadcaster and SyncStatsManager post through it.
     */
    private static Handler handler;
    private Settings settings = null;
    private WirelessSyncServer server = null;
    private Thread threadServer = null;
    private MediaUpdater mediaUpdater = null;
    private SyncEventBroadcaster syncEventBroadcaster = new SyncEventBroadcaster();
    private WifiLocker wifiLoccker = new WifiLocker();
    private Multicastserver multicaster = null;
    private Thread threadMulticaster = null;

    /**
     * Started in onStartCommand, reached through its Handler by sendScanMessage, and its looper is
     * quit in onDestroy.
     */
    MediaScannerThread msThread = null;

    /**
     * Returned from every onBind call, so all bound clients share this one binder.
     */
    IBinder mBinder = new SyncServiceBinder(this);

    /**
     * Sends a JSON datagram with this device's address and sync port at random intervals until it
     * is stopped or an error occurs.
     */
    private class Multicastserver implements Runnable {
        private static final String COMPONENT = "SYNCTUNES_MULTICASTER";

        /**
         * Upper bound, in milliseconds, of the random pause between announcements.
         */
        private long FIVE_SECONDS = 5000;

        private DatagramSocket socket = null;
        private String strPackageName = "";
        /**
         * Cleared by stop() to end the send loop after its current pass; init() sets it again so
         * the same object can run on a fresh thread.
         */
        private boolean loop = true;
        String appName = "";
        public Multicastserver(String appName) {
            this.appName = appName;
        }

        /**
         * Binds the sending socket to the first free local port from 4447 to 4451: i is 1 on the
         * first try, giving 4446 + 1, and the SocketException from the fifth try (port 4451) is
         * rethrown to startMulticaster.
         */
        public void init() throws SocketException {
            int i = 0;
            while (true) {
                ++ i;
                try {
                    socket = new DatagramSocket(4446 + i);
                    break;
                } catch (SocketException se) {
                    if (i >= 5) {
                        throw se;
                    } else {
                        continue;
                    }
                }
            }
            strPackageName = getPackageName();
            loop = true;
        }

        public void stop() {
            loop = false;
        }


        @Override
        public void run() {
            Log.d(COMPONENT, "Started to run..");

            // Each pass rebuilds the payload, so a changed Wi-Fi address or port setting appears
            // in the next announcement.
            while (loop) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("ip", Utils.getWifiIp(SyncService.this));
                    o.put("port", settings.port());
                    o.put("device", Build.DEVICE);
                    o.put("brand", Build.BRAND);
                    o.put("product", Build.MANUFACTURER + "/" + Build.PRODUCT + "/" + appName);
                    o.put("package", strPackageName);

                    byte[] b = o.toString().getBytes();

                    // Packets go to the configured announce address on port 4446, while the socket
                    // itself is bound to a different local port by init().
                    InetAddress group = InetAddress.getByName(settings.announceAddress());
                    DatagramPacket packet = new DatagramPacket(b, b.length, group, 4446);

                    try {
                        if (!((String) o.get("ip")).equals("0.0.0.0")) {
                            socket.send(packet);
                        }
                    } catch (SocketException e) {
                        Log.d(COMPONENT, String.format("%s", e.toString()));
                    }

                    // Pause of 0 up to 5000 ms; an interrupt from stopMulticaster wakes it with
                    // InterruptedException, which the outer catch turns into a break.
                    Thread.sleep((long) (Math.random() * FIVE_SECONDS));

                } catch (Exception e) {
                    Log.d(COMPONENT, String.format("Exception occured %s", e.toString()));
                    break;
                }
            }
            Log.d(COMPONENT, "Closing sock..");
            // Every exit from the loop reaches this close, so init() must bind a new socket before
            // the next run.
            socket.close();
        }
    }

    /**
     * Keeps Wi-Fi and the CPU awake while the service runs; applyLock is called in onStartCommand
     * and releaseLock in onDestroy.
     */
    private class WifiLocker {
        private WifiManager.WifiLock lock = null;
        private PowerManager.WakeLock wl = null;

        void applyLock() {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // High-performance lock mode needs API 12 (HONEYCOMB_MR1); earlier releases fall back
            // to the full mode.
            int lockMode = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            lock = wm.createWifiLock(lockMode, "LockTag");
            lock.acquire();
            // Also sets the system Wi-Fi sleep policy to never; releaseLock does not change it
            // back.
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.WIFI_SLEEP_POLICY,
                    android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the server and
            // announcer threads keep working.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Howaya");
            wl.acquire();
        }

        void releaseLock() {
            // Null checks let releaseLock run when applyLock never ran, as when onDestroy follows
            // onCreate without any onStartCommand.
            if (lock != null) {
                lock.release();
            }
            if (wl != null) {
                wl.release();
            }
        }
    }

    /**
     * Registered with the server in onCreate; it moves each event from the calling thread onto the
     * handler's thread before broadcasting it and updating this service.
     */
    private class SyncEventBroadcaster implements WirelessSyncServer.SyncServerListener {
        private final String COMPONENT = "EventForwarder";

        @Override
        public void onSyncEvent(final WirelessSyncServer.SyncServerListener.SyncEvent se) {
            Log.d(COMPONENT, String.format("Forwarding New sync event %s", se.toString()));
            // Posting keeps sendBroadcast, stopSelf and the static last-event update on the
            // handler's looper, in the order the events arrive.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent localIntent = new Intent(BRODCAST_ACTION)
                            .putExtra("status", se.getStatus().ordinal())
                            .putExtra("param",se.getParam());
                    sendBroadcast(localIntent);
                    SyncService.this.onSyncEvent(se);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Only objects are built here; no thread starts until onStartCommand, which detects a
        // first start by the server thread still being NEW.
        msThread = new MediaScannerThread(this);

        server = new WirelessSyncServer(new SysInfoGetter(this));
        // Both listeners receive every server event; the broadcaster relays status, while the
        // media updater is built around msThread.
        server.addSyncListener(syncEventBroadcaster);

        mediaUpdater = new MediaUpdater(this, msThread);

        server.addSyncListener(mediaUpdater);

        threadServer = new Thread(server, "WirelessSyncServer Thread");

        handler = new Handler();

        multicaster = new Multicastserver(getString(R.string.app_name));
        // This thread is never started: startMulticaster replaces it with a new Thread, and being
        // NEW it passes the isAlive check there.
        threadMulticaster = new Thread(multicaster, "Synctunes Multicaster thread");
    }

    @Override
    public void onDestroy() {
        // Order: signal the server, interrupt its thread and drop the locks, then wait for the
        // server thread before unhooking listeners and stopping the announcer; if the join is
        // interrupted, the rest of the try block is skipped.
        server.stop();

        threadServer.interrupt();
        wifiLoccker.releaseLock();

        try {
            threadServer.join();
            server.removeSyncListener(syncEventBroadcaster);
            server.removeSyncListener(mediaUpdater);
            stopMulticaster();
        } catch (InterruptedException e) {
            Log.d(COMPONENT, "onDestroy() - Join interrupted");
        }
        if (msThread != null) {
            Handler h = msThread.getHandler();
            if (h != null) {
                // quitSafely (API 18) lets messages already due be handled before the looper ends,
                // while quit drops every pending message; either way msThread.join can then
                // return.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    h.getLooper().quitSafely();
                } else {
                    h.getLooper().quit();
                }
            }

            try {
                msThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must go foreground first. A Thread can be started only once, so a second onStartCommand on
     * the same instance returns once it is in the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeGroundNew();
        } else {
            startForeGroundOld();
        }

        // Thread.start on a thread that is not NEW throws IllegalThreadStateException, so this
        // check guards every start call below.
        if (threadServer.getState() != Thread.State.NEW) {
            return START_STICKY;
        }

        // Created on the first start only; the announcer and the scan methods read from this same
        // instance.
        settings = new Settings(this);

        server.setPort(settings.port());
        // A sync path of /sdcard/Music is passed to the server as /sdcard/Music/, while the
        // scanner below gets it without the slash.
        server.setSyncPath(settings.getSyncPath() + "/");
        threadServer.start();

        startMulticaster();

        msThread.setSyncDir(settings.getSyncPath());
        msThread.setStatsListener(new SyncStatsManager(this, handler));
        msThread.start();

        // Locks are taken last, after every thread has been started.
        wifiLoccker.applyLock();

        return START_STICKY;
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so the check is needed even though
        // only startForeGroundNew calls this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Sync iTunes Service",
                    importance);

            mChannel.setDescription("Ready for connection from desktop app");


            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private void startForeGroundNew() {
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("extra", "value");

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1019 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
        // stacking a new one.
        PendingIntent intent =
                PendingIntent.getActivity(this, 1019,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(NOTIFICATION_MESSAGE)
                .setSmallIcon(R.drawable.ic_service)
                .setContentIntent(intent)
                .setTicker("ticker");

        // Notification id 1 is also used by startForeGroundOld, so repeated starts replace the
        // same notification.
        startForeground(1, b.build());
    }

    private void startForeGroundOld() {

        // Pre-O path: NotificationCompat with no channel id, and content text that differs from
        // the O path.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_service)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("iTunes Sync Service");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("extra", "value");

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent i =
                PendingIntent.getActivity(this, 1019,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(i);
        startForeground(1, b.build());
    }

    private void stopMulticaster() {
        if (multicaster != null) {
            multicaster.stop();
            // stop() alone would wait out the current sleep; the interrupt ends it at once, and
            // join waits until the socket is closed.
            threadMulticaster.interrupt();
            try {
                threadMulticaster.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startMulticaster() {
        if (multicaster != null) {
            // A second thread would share the multicaster object and its socket with one still
            // running, so the start is refused.
            if ((threadMulticaster != null) && threadMulticaster.isAlive()) {
                throw new RuntimeException("Thread multicaster still alive..");
            }
            try {
                // If no port from 4447 to 4451 can be bound, the exception is only logged and the
                // service runs without announcements.
                multicaster.init();
                threadMulticaster = new Thread(multicaster, "Synctunes-Multicaster");
                threadMulticaster.start();
            } catch (SocketException e) {
                Log.d(COMPONENT, String.format("SocketException occured : %s", e.toString()));
                e.printStackTrace();
            }
        }
    }

    public static boolean isSyncing() {
        // No event yet, or a status of READY, STOPPED or CONN_CLOSED, counts as idle; any other
        // status counts as a sync in progress.
        SyncEvent se = lastSyncEvent();
        if (se == null)
            return false;
        Status s = se.getStatus();
        return !(s == Status.READY || s == Status.STOPPED || s == Status.CONN_CLOSED);
    }

    public static WirelessSyncServer.SyncServerListener.SyncEvent lastSyncEvent() {
        Log.d(COMPONENT, String.format("lastSyncEvent() : %s", (lastSyncEvent != null) ? lastSyncEvent.toString() : ""));
        return lastSyncEvent;
    }

    /**
     * Static, so callers can read it without a binding or an instance; it is written on the
     * handler's thread.
     */
    private static WirelessSyncServer.SyncServerListener.SyncEvent lastSyncEvent;

    private static WirelessSyncServer.SyncServerListener.SyncEvent setLastSyncEvent(WirelessSyncServer.SyncServerListener.SyncEvent syncEvent) {
        lastSyncEvent = syncEvent;
        return lastSyncEvent;
    }

    public void onSyncEvent(SyncEvent se) {
        // Called through SyncEventBroadcaster on the handler's thread. STOPPED and FAILSTART fall
        // through to the same stopSelf call, and the event is still stored afterwards so isSyncing
        // sees the final status.
        switch (se.getStatus()) {
            case STOPPED:
            case FAILSTART:
                Log.d(COMPONENT, "onSyncEvent - stopSelf()");
                stopSelf();
        }
        setLastSyncEvent(se);
    }

    /**
     * Provides a way to rescan the entire media
     */
    @Override
    public boolean rescanExistingMedia() {
        return sendScanMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_ALL_EXISTING, MediaScannerThread.ScanMessage.KEY_SCAN_SYNCDIR, settings.getSyncPath());
    }

    /**
     * Provides a way to remove any media that no longer exists in the file system
     */
    @Override
    public boolean removeAllRedundantMedia() {
        return sendScanMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_ALL_REDUNDANT, MediaScannerThread.ScanMessage.KEY_SCAN_SYNCDIR, settings.getSyncPath());
    }

    @Override
    public boolean requestSyncStats() {
        return sendScanMessage(MediaScannerThread.ScanMessage.ScanType.SCAN_PUBLISH_STATS, MediaScannerThread.ScanMessage.KEY_SCAN_SYNCDIR, settings.getSyncPath());
    }

    public boolean sendScanMessage(MediaScannerThread.ScanMessage.ScanType scanType, String key, String dir) {
        // Returns false when the scanner thread has not started or has ended. The message's what
        // is the scan type's value, and when key is null an empty Bundle is still attached.
        if (msThread.isAlive()) {
            Handler h = msThread.getHandler();
            Message msg = h.obtainMessage(scanType.getValue());
            Bundle data = new Bundle();
            if (key != null) {
                data.putString(key, dir);
            }
            msg.setData(data);
            h.sendMessage(msg);
            return true;
        } else {
            return false;
        }
    }

}
