/*
 * Keeps the latest audio, video and playlist counts reported by the media scanner and rebroadcasts
 * them to the rest of the app. updateSyncStats posts its work to the supplied handler. On that
 * handler's thread the counts are stored and an Intent with action BROADCAST_ACTION_SYNCSTATS is
 * sent, carrying the three counts under the KEY_ constants. The counter fields are written only
 * inside that posted Runnable, so every write happens on the handler's thread.
 */
package cyledex.net.synctuneswirelessnew.service.syncstats;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cyledex.net.synctuneswirelessnew.service.MediaScannerThread;

public class SyncStatsManager implements MediaScannerThread.SyncStatsListener {
    /**
     * Receivers filter on this action and read the counts with the three key constants below.
     */
    public static final String BROADCAST_ACTION_SYNCSTATS = "cyledex.net.synctuneswireless.SyncStatsBroadcast";
    public static final String KEY_SYNCSTATS_SONGCOUNT = "songcount";
    public static final String KEY_SYNCSTATS_VIDEOCOUNT = "videocount";
    public static final String KEY_SYNCSTATS_PLAYLISTCOUNT = "playlistcount";

    private int audio = 0;
    private int videos = 0;
    private int playlists = 0;

    private Context context = null;

    private Handler mainHandler = null;

    public SyncStatsManager(Context appContext, Handler mainHandler){
        // Both arguments are required, because the posted Runnable dereferences them later, where
        // a null would only fail long after construction.
        if((appContext == null) || (mainHandler == null))
                throw new IllegalArgumentException("Null arguments not acceptable");

        this.mainHandler = mainHandler;
        this.context = appContext;
    }

    /**
     * Maps a broadcast key to its stored count, for example "songcount" returns audio; any other
     * key throws.
     */
    private int getSyncStats(String key){
        if(key.equals(KEY_SYNCSTATS_SONGCOUNT))
            return this.audio;
        else if(key.equals(KEY_SYNCSTATS_VIDEOCOUNT))
            return this.videos;
        else if(key.equals(KEY_SYNCSTATS_PLAYLISTCOUNT))
            return this.playlists;
        else
            throw new RuntimeException("Unexpected key");
    }

    private void setSyncStats(int audio, int videos, int playlists){
        this.audio = audio;
        this.videos = videos;
        this.playlists = playlists;
    }

    @Override
    public void updateSyncStats(final int cntAudio, final int cntVideo, final int cntPlaylists){
        // Posting rather than running inline moves both the store and the broadcast onto the
        // handler's thread; the final parameters let the anonymous Runnable capture them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setSyncStats(cntAudio, cntVideo, cntPlaylists);
                Intent statsIntent = new Intent(BROADCAST_ACTION_SYNCSTATS);
                statsIntent.putExtra(KEY_SYNCSTATS_SONGCOUNT, cntAudio);
                statsIntent.putExtra(KEY_SYNCSTATS_VIDEOCOUNT, cntVideo);
                statsIntent.putExtra(KEY_SYNCSTATS_PLAYLISTCOUNT, cntPlaylists);
                context.sendBroadcast(statsIntent);
            }
        });
    }
}
