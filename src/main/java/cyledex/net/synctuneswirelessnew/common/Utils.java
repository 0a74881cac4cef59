/*
 * Stateless static helpers. Some query system services on each call: running services, network,
 * wifi and the package manager. Others only cut up path strings, as MediaScanner does to fill
 * empty tags from a file's folders.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;

import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.service.SyncService;

/**
 * Static helpers for the service state, wifi, paths, storage and installed packages.
 */
public class Utils
{
    public static boolean isServiceRunning(Context c)
    {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE asks for the whole list, and a match is made by the service's class name.
        for(ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
        {
            if(SyncService.class.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }


    public static boolean isWifiConnected(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Null when no network is active; a connected link of another type also gives false.
        return (ni != null) && ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI);
    }


    public static WifiInfo getWifiInfo(Context c)
    {
        // WifiManager is taken from the application context whatever context is passed in.
        WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }


    /**
     * The address comes in network byte order from WifiInfo, lowest byte first. "0.0.0.0" when
     * there is no wifi link.
     */
    public static String getWifiIp(Context c)
    {
        WifiInfo wi = getWifiInfo(c);
        int ip = (wi == null) ? 0 : wi.getIpAddress();
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }


    /**
     * Gives {file name, its folder, that folder's parent}, e.g. {title, album, artist} for
     * ".../Artist/Album/Song.mp3", or null when the path has fewer than three parts.
     */
    public static String[] getLastThreeComponentsFromPath(String path, boolean stripExtension)
    {
        // Splitting "/s/Artist/Album/Song.mp3" gives ["", "s", "Artist", "Album", "Song.mp3"], so
        // n is 5 and parts[2] and parts[3] are the artist and album.
        String[] parts = path.split("/");
        int n = parts.length;
        // Inputs such as "Song.mp3" or "/Song.mp3" split into fewer than three parts and give
        // null.
        if((n < 3) || parts[n - 3].isEmpty() || parts[n - 2].isEmpty())
            return null;
        return new String[]{getFileNameFromPath(path, stripExtension), parts[n - 2], parts[n - 3]};
    }


    public static String getFileNameFromPath(String path, boolean stripExtension)
    {
        // With no slash, lastIndexOf gives -1, so the whole string becomes the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps names that start with a dot whole, so ".nomedia" stays as is,
        // while "a.tar.gz" becomes "a.tar".
        if(stripExtension && (dot > 0))
            name = name.substring(0, dot);
        return name;
    }


    public static String appendSlashIfNeeded(String path)
    {
        return path.endsWith("/") ? path : path + "/";
    }


    /**
     * Never null: "" when the extension is unknown.
     */
    public static String getMimeType(String path)
    {
        String name = getFileNameFromPath(path, false);
        // With no dot the whole lowercased name is looked up as the extension, e.g. "README" as
        // "readme".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (type == null) ? "" : type;
    }


    public static String whereIsExternalPath(String sdPath)
    {
        // File.equals compares path strings, so only an exact match of the primary external
        // storage path is labelled internal; everything else is labelled SD card.
        boolean internal = new File(sdPath).equals(Environment.getExternalStorageDirectory());
        return String.format("%s (%s)", sdPath, internal ? "Internal storage" : "SD card");
    }


    public static boolean isSyncLocationWritable(Settings settings)
    {
        File dir = new File(settings.getSyncPath());
        // Creates the folder when it is missing; mkdirs runs only when the path isn't already a
        // directory.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }


    public static String getAppType(Context c)
    {
        return c.getString(R.string.app_type);
    }


    public static boolean freePackagesInstalled(Context c)
    {
        return anyPackageInstalled(c, R.array.free_packages);
    }


    public static boolean paidPackagesInstalled(Context c)
    {
        return anyPackageInstalled(c, R.array.paid_packages);
    }


    private static boolean anyPackageInstalled(Context c, int packagesArrayId)
    {
        for(String packageName : c.getResources().getStringArray(packagesArrayId))
        {
            try
            {
                // getPackageInfo throws NameNotFoundException for a package that isn't installed,
                // so the first installed package ends the loop with true; an empty array gives
                // false.
                c.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }
        return false;
    }


    public static String getMacAddress(Context c)
    {
        WifiInfo wi = getWifiInfo(c);
        return (wi == null) ? null : wi.getMacAddress();
    }


    /**
     * Reads the hardware address of wlan0, null when there is none or it can't be read.
     */
    public static String getMacAddressEx()
    {
        try
        {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = (ni == null) ? null : ni.getHardwareAddress();
            if(mac == null)
                return null;
            StringBuilder sb = new StringBuilder();
            for(byte b : mac)
            {
                // Each byte prints as two upper-case hex digits and a colon; negative bytes print
                // unsigned, e.g. -1 as FF.
                sb.append(String.format("%02X:", b));
            }
            // Drops the trailing colon, so {0x0A, 0x1B} gives "0A:1B"; an empty address gives ""
            // rather than failing.
            return sb.substring(0, Math.max(0, sb.length() - 1));
        }
        catch (SocketException e)
        {
        }
        return null;
    }
}
