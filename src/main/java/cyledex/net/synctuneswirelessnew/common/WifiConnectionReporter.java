/*
 * Turns the system's connectivity broadcasts into wifi-connected or wifi-disconnected calls on its
 * listeners. Each broadcast rechecks the current state through Utils and, when wifi is up, passes
 * the address and network name. The context given at construction is used both to register and to
 * query, so start() and stop() act on that same context.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the system's network-change broadcasts and tells every listener whether wifi is
 * connected. start() registers it and stop() unregisters it, one stop per start.
 */
public class WifiConnectionReporter extends BroadcastReceiver
{
    private List<WifiConnectionListener> listeners = new ArrayList<WifiConnectionListener>();

    public interface WifiConnectionListener
    {
        public void wifiConnected(String ip, String ssid);
        public void wifiDisconnected();
    }


    private Context context = null;

    public WifiConnectionReporter(Context context)
    {
        super();
        this.context = context;
    }


    public void addListener(WifiConnectionListener listen)
    {
        listeners.add(listen);
    }


    public void removeListener(WifiConnectionListener listen)
    {
        listeners.remove(listen);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The context passed with the broadcast, and its extras, are ignored; the state is read
        // fresh through the stored context.
        if(Utils.isWifiConnected(this.context))
        {
            WifiInfo wi = Utils.getWifiInfo(this.context);
            // The SSID is empty when no WifiInfo is available.
            String ssid = (wi == null) ? "" : wi.getSSID();
            String ip = Utils.getWifiIp(this.context);
            for(WifiConnectionListener l : listeners)
            {
                l.wifiConnected(ip, ssid);
            }
        }
        else
        {
            for(WifiConnectionListener l : listeners)
            {
                l.wifiDisconnected();
            }
        }
    }


    public void start()
    {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }


    public void stop()
    {
        // A stop() without a matching start() makes unregisterReceiver throw
        // IllegalArgumentException.
        context.unregisterReceiver(this);
    }
}
