/*
 * Receives sync-statistics broadcasts and passes the song, video and playlist counts to every
 * registered SyncStatsReceiver. The owner calls start to register it for the stats action with the
 * stored context, and stop to unregister it. Listeners are added and removed separately from
 * registration.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.service.syncstats.SyncStatsManager;

public class SyncStatsBroadcastReceiver extends BroadcastReceiver
{
    private List<SyncStatsReceiver> listeners = new ArrayList<SyncStatsReceiver>();

    public interface SyncStatsReceiver
    {
        public void syncStats(int songcount, int videocount, int playlistcount);
    }



    /**
     * start and stop both use this context, so registration and unregistration go through the same
     * one.
     */
    private Context context = null;

    public SyncStatsBroadcastReceiver(Context context)
    {
        super();
        this.context = context;
    }



    public void addListener(SyncStatsReceiver listen)
    {
        listeners.add(listen);
    }


    public void removeListener(SyncStatsReceiver listen)
    {
        listeners.remove(listen);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action that reaches this receiver is ignored.
        if(SyncStatsManager.BROADCAST_ACTION_SYNCSTATS.equals(intent.getAction()))
        {
            // A missing extra arrives as -1, so listeners can tell an absent count from zero.
            int songcount = intent.getIntExtra(SyncStatsManager.KEY_SYNCSTATS_SONGCOUNT, -1);
            int videocount = intent.getIntExtra(SyncStatsManager.KEY_SYNCSTATS_VIDEOCOUNT, -1);
            int playlistcount = intent.getIntExtra(SyncStatsManager.KEY_SYNCSTATS_PLAYLISTCOUNT, -1);
            informAllListeners_Stats(songcount, videocount, playlistcount);
        }

    }

    private void informAllListeners_Stats(int songcount, int videocount, int playlistcount)
    {
        // Listeners are called in the order they were added, on the thread that delivers the
        // broadcast.
        for(SyncStatsReceiver r : listeners)
        {
            r.syncStats(songcount, videocount, playlistcount);
        }
    }



    public void start()
    {
        IntentFilter filter =  new IntentFilter(SyncStatsManager.BROADCAST_ACTION_SYNCSTATS);
        context.registerReceiver(this, filter);

    }


    public void stop()
    {
        // Must follow start, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(this);
    }

}
