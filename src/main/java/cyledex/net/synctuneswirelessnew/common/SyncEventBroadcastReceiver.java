/*
 * Turns SyncService's broadcasts back into SyncEvent objects and hands each one to the registered
 * listeners, in the order they were added. MainActivity registers one in onResume with its card
 * manager and itself as listeners, then clears it in onPause.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

/**
 * Receives the sync events that SyncService broadcasts and passes each to every listener. The
 * owner registers it for SyncService.BRODCAST_ACTION.
 */
public class SyncEventBroadcastReceiver extends BroadcastReceiver
{
    private List<WirelessSyncServer.SyncServerListener> listeners = new ArrayList<WirelessSyncServer.SyncServerListener>();


    public void addListener(WirelessSyncServer.SyncServerListener listen)
    {
        listeners.add(listen);
    }


    public void removeAllListeners()
    {
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Intents carrying any other action are ignored.
        if(SyncService.BRODCAST_ACTION.equals(intent.getAction()))
        {
            // The status arrives as its ordinal, see SyncService's SyncEventBroadcaster.
            WirelessSyncServer.SyncServerListener.Status status =
                    WirelessSyncServer.SyncServerListener.Status.values()[intent.getIntExtra("status", 0)];
            // The param is null when the broadcast carries no "param" extra.
            WirelessSyncServer.SyncServerListener.SyncEvent event =
                    new WirelessSyncServer.SyncServerListener.SyncEvent(status, intent.getStringExtra("param"));
            for(WirelessSyncServer.SyncServerListener l : listeners)
            {
                l.onSyncEvent(event);
            }
        }
    }
}
