/*
 * Wraps the app's named SharedPreferences: service on/off, sync folder, port, announce address, SD
 * card location, device id and the version last marked as launched. Each value is read with a
 * default from string resources or the external storage root. getSyncPath joins the SD root and
 * the folder name. toString puts these together with the current Wi-Fi details on one line.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.Environment;
import android.util.Log;

import cyledex.net.synctuneswirelessnew.R;

public class Settings
{
    public static final String KEY_APP_START_COUNT = "app_start_count";
    private static final String KEY_UNIQUE_DEVICE_ID = "unique_device_id";
    private static final String KEY_FIRST_LAUNCH_VERSION = "first_launch_version";
    public static final String KEY_SDCARD_LOCATION = "sdcard_location";
    private SharedPreferences sharedPrefs = null;
    private Context context = null;
    private static final String TAG = "St_Settings";

    public Settings(Context context)
    {
        this.sharedPrefs = context.getSharedPreferences(context.getString(R.string.prefname), Context.MODE_PRIVATE);
        this.context = context;
    }


    public String toString()
    {
        WifiInfo wifiinfo = Utils.getWifiInfo(context);

        String wifiinfos = "null";
        if(wifiinfo != null)
        {
            wifiinfos = wifiinfo.toString();
            // Adds the SSID, BSSID and link speed from WifiInfo, then the IP address from Utils.
            wifiinfos += String.format(" [SSID=%s,BSSID=%s] ", wifiinfo.getSSID(), wifiinfo.getBSSID());
            wifiinfos += String.format(" [LINK SPEED= %d] ", wifiinfo.getLinkSpeed());

            wifiinfos += " - IP:" + Utils.getWifiIp(context);
        }


        return String.format("Service_on:%b - syncFolder:%s - port:%d  - externaldisk-%s - WifiInfio : %s - WifiConnected: %b",
                serviceOn(),
                getSyncPath(),
                port(),
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                wifiinfos,
                Utils.isWifiConnected(context));
    }


    //pref key functions
    public boolean serviceOn()
    {
        // Defaults to on when the preference has never been written.
        return sharedPrefs.getBoolean("service_on", true);
    }


    public String syncFolderName()
    {
        String default_val = context.getString(R.string.sync_folder);
        return sharedPrefs.getString("sync_path", default_val);
    }


    public int port()
    {
        String default_port = context.getString(R.string.default_port);
        String port = sharedPrefs.getString("port", default_port);
        // The port is stored as a string. parseInt throws NumberFormatException if the stored text
        // is not a number.
        return Integer.parseInt(port);
    }


    public String announceAddress()
    {
        String default_address = context.getString(R.string.announce_address);
        return sharedPrefs.getString("announce_address", default_address);
    }


    public String getSdPath()
    {
        String default_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = sharedPrefs.getString(KEY_SDCARD_LOCATION, default_path);
        return path;
    }


    public String getSyncPath()
    {
        String sd = getSdPath();
        // Example: "/storage/emulated/0" and folder "Sync" give "/storage/emulated/0/Sync". A
        // trailing slash on the SD path is not doubled.
        if(!sd.endsWith("/")) sd += "/";
        String sync = syncFolderName();
        return sd + sync;
    }


    public boolean isFirstLaunchThisVersion()
    {
        // This is 0 when never set, so any version code above 0 counts as a first launch until
        // setFirstLaunchThisVersion stores it.
        long last_version = sharedPrefs.getLong(KEY_FIRST_LAUNCH_VERSION, 0);

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if(last_version < packageInfo.versionCode)
                return true;
            else
                return false;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package cannot be looked up, this is treated as not a first launch.
            return false;
        }
    }


    public void setFirstLaunchThisVersion()
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Stores the installed version code, so isFirstLaunchThisVersion returns false until a
            // higher version code is installed.
            editor.putLong(KEY_FIRST_LAUNCH_VERSION, packageInfo.versionCode);
            editor.commit();
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
    }


    public void updateServicePref(boolean on)
    {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("service_on", on);
        editor.commit();
    }


    public void setUid(String uid)
    {
        try
        {
            // The package lookup result is not used. If the lookup fails, an error is logged and a
            // RuntimeException is thrown, so the id is not saved.
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_UNIQUE_DEVICE_ID, uid);
            editor.commit();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, String.format("Error occured saving device id error %s", e.toString()));
            throw new RuntimeException("");
         }
    }


    public String getUid()
    {
        // Returns "unavailable" until setUid has stored an id.
        String uid = sharedPrefs.getString(KEY_UNIQUE_DEVICE_ID, "unavailable");
        return uid;
    }
}
