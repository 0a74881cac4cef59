package cyledex.net.synctuneswirelessnew.service;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cyledex.net.synctuneswirelessnew.service.sysinfohelper.ISysInfo;

/**
 * The sync server the desktop program connects to. It serves one connection at a time until
 * stop(). The protocol is UTF-8 lines ending in "\n": the server first sends a JSON line
 * describing the app and device, then answers each command.
 * <ul>
 * <li>"PUT size path", followed by exactly size bytes: stores the file, answers "OK".</li>
 * <li>"HAS size path": "YES" when that file exists with that size, else "NO".</li>
 * <li>"DEL path": deletes the file and answers "OK", or "NO" when there is none.</li>
 * <li>"BYE", or the end of the stream, ends the connection.</li>
 * </ul>
 * Paths are relative to the sync path. An unknown line, or a path that is absolute or climbs out
 * with "..", is answered with "ERR reason" and ends the connection.
 */
public class WirelessSyncServer implements Runnable {
    private static final String COMPONENT = "SYNCTUNES_SyncServer";
    private static final Pattern SIZED_COMMAND = Pattern.compile("(PUT|HAS) (\\d{1,18}) (.+)");
    private static final Pattern DEL_COMMAND = Pattern.compile("DEL (.+)");

    /**
     * Listeners are called on the server thread.
     */
    public interface SyncServerListener {
        /**
         * SyncService broadcasts the ordinal, so new values go at the end.
         */
        enum Status {READY, RECEIVING, RECEIVED, REMOVED, REFRESH_EXISTING, CONN_CLOSED, STOPPED, FAILSTART}

        /**
         * The param is the file's full path on the device for RECEIVING, RECEIVED, REMOVED and
         * REFRESH_EXISTING, and empty for the others.
         */
        class SyncEvent {
            private final Status status;
            private final String param;

            public SyncEvent(Status status, String param) {
                this.status = status;
                this.param = param;
            }

            public Status getStatus() {
                return status;
            }

            public String getParam() {
                return param;
            }

            @Override
            public String toString() {
                return status + " " + param;
            }
        }

        void onSyncEvent(SyncEvent event);
    }

    private final ISysInfo sysInfo;
    private final List<SyncServerListener> listeners = new CopyOnWriteArrayList<>();
    private int port = 0;
    private String syncPath = "";
    private volatile boolean stopped = false;
    private volatile ServerSocket serverSocket = null;
    private volatile Socket client = null;

    public WirelessSyncServer(ISysInfo sysInfo) {
        this.sysInfo = sysInfo;
    }

    public void addSyncListener(SyncServerListener l) {
        listeners.add(l);
    }

    public void removeSyncListener(SyncServerListener l) {
        listeners.remove(l);
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Given with a trailing "/".
     */
    public void setSyncPath(String syncPath) {
        this.syncPath = syncPath;
    }

    /**
     * Closes the listening socket and any open connection, so run() sends STOPPED and returns.
     */
    public void stop() {
        stopped = true;
        closeQuietly(serverSocket);
        closeQuietly(client);
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            Log.d(COMPONENT, String.format("Cannot listen on port %d: %s", port, e));
            fire(SyncServerListener.Status.FAILSTART, "");
            return;
        }
        fire(SyncServerListener.Status.READY, "");

        while (!stopped) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                Log.d(COMPONENT, String.format("accept() ended: %s", e));
                continue;
            }
            client = socket;
            try {
                serve(socket);
            } catch (IOException e) {
                Log.d(COMPONENT, String.format("Connection ended: %s", e));
            }
            closeQuietly(socket);
            client = null;
            fire(SyncServerListener.Status.CONN_CLOSED, "");
            if (!stopped) {
                fire(SyncServerListener.Status.READY, "");
            }
        }
        closeQuietly(serverSocket);
        fire(SyncServerListener.Status.STOPPED, "");
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        writeLine(out, hello());
        String line;
        while ((line = readLine(in)) != null) {
            if (!handle(line, in, out)) {
                break;
            }
        }
    }

    /**
     * Returns false when the connection is to end.
     */
    private boolean handle(String line, InputStream in, OutputStream out) throws IOException {
        if (line.equals("BYE")) {
            return false;
        }
        Matcher sized = SIZED_COMMAND.matcher(line);
        Matcher del = DEL_COMMAND.matcher(line);
        String path = sized.matches() ? sized.group(3) : del.matches() ? del.group(1) : null;
        if (path == null) {
            writeLine(out, "ERR unknown command");
            return false;
        }
        if (path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) {
            writeLine(out, "ERR path outside the sync folder");
            return false;
        }
        String fullPath = syncPath + path;
        File file = new File(fullPath);

        if (del.matches()) {
            if (file.isFile() && file.delete()) {
                fire(SyncServerListener.Status.REMOVED, fullPath);
                writeLine(out, "OK");
            } else {
                writeLine(out, "NO");
            }
        } else if (sized.group(1).equals("HAS")) {
            if (file.isFile() && file.length() == Long.parseLong(sized.group(2))) {
                writeLine(out, "YES");
                fire(SyncServerListener.Status.REFRESH_EXISTING, fullPath);
            } else {
                writeLine(out, "NO");
            }
        } else {
            fire(SyncServerListener.Status.RECEIVING, fullPath);
            receive(in, file, Long.parseLong(sized.group(2)));
            fire(SyncServerListener.Status.RECEIVED, fullPath);
            writeLine(out, "OK");
        }
        return true;
    }

    private void receive(InputStream in, File file, long size) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream fileOut = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            while (size > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, size));
                if (n < 0) {
                    throw new IOException("Stream ended inside " + file);
                }
                fileOut.write(buffer, 0, n);
                size -= n;
            }
        }
    }

    private String hello() {
        try {
            JSONObject o = new JSONObject();
            o.put("versionName", sysInfo.getAppVersionName());
            o.put("versionCode", sysInfo.getAppVersionCode());
            o.put("package", sysInfo.getAppPackageName());
            o.put("deviceId", sysInfo.getDeviceID());
            o.put("deviceName", sysInfo.getDeviceName());
            o.put("platform", sysInfo.getPlatformVersion());
            o.put("issues", sysInfo.getIssues());
            return o.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Error packing sys info in json");
        }
    }

    /**
     * Reads up to "\n" byte by byte, so the bytes after a PUT line stay in the stream. Null at
     * the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return (line.size() == 0) ? null : line.toString("UTF-8");
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void fire(SyncServerListener.Status status, String param) {
        SyncServerListener.SyncEvent event = new SyncServerListener.SyncEvent(status, param);
        for (SyncServerListener l : listeners) {
            l.onSyncEvent(event);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            Log.d(COMPONENT, e.toString());
        }
    }
}
