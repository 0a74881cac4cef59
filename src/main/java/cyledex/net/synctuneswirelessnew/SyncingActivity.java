/*
 * Shows live progress of a wireless sync. While the activity is resumed, a
 * SyncEventBroadcastReceiver delivers SyncEvent broadcasts from the sync service. Each event
 * either updates the title, file, album and artist text views or, on READY, closes the screen.
 * Incoming paths are split with Utils.getLastThreeComponentsFromPath and sent by extension to the
 * art, playlist or media handlers. For a media file it looks for an AlbumArt.jpg beside the file,
 * decodes it to the image view's size and shrinks the info panel over the art. lastAlbumWithArt
 * remembers the folder whose art is already on screen.
 */
package cyledex.net.synctuneswirelessnew;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import cyledex.net.synctuneswirelessnew.common.BitmapResampler;
import cyledex.net.synctuneswirelessnew.common.SyncEventBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

public class SyncingActivity extends AppCompatActivity implements WirelessSyncServer.SyncServerListener
{
    /**
     * Created once in onCreate and reused on every resume; it is registered only between onResume
     * and onPause.
     */
    private SyncEventBroadcastReceiver br = null;
    /**
     * Lets onPause unregister only after a matching registration, because onResume can finish
     * early without ever registering.
     */
    private boolean registered = false;
    /**
     * Parent folder of the last media file whose art was decoded and shown. A later file from the
     * same folder skips the file check and the decode.
     */
    private String lastAlbumWithArt = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        br = new SyncEventBroadcastReceiver();
    }


    /**
     * Sends the user to the home screen instead of finishing, so the activity stays in the back
     * stack while the sync carries on.
     */
    @Override
    public void onBackPressed()
    {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }


    protected void onResume()
    {
        super.onResume();

        // The screen closes if the service is not running or is not syncing. Both checks return
        // before registration, so registered stays false.
        if(Utils.isServiceRunning(this) == false) //no service is running - why is this activity start ;-(
        {
            finish();
            return;
        }

        if(SyncService.isSyncing() == false)
        {
            finish();
            return;
        }

        // The listener is added before registering, so no broadcast arrives without a handler.
        br.addListener(this);
        registerReceiver(br, new IntentFilter(SyncService.BRODCAST_ACTION));
        registered = true;

        // Replays the most recent event so the view shows the current state at once instead of
        // waiting for the next broadcast. If that event is READY, the activity finishes straight
        // away.
        WirelessSyncServer.SyncServerListener.SyncEvent lastevent = SyncService.lastSyncEvent();
        if(lastevent != null)
        {
            onSyncEvent(lastevent);
        }
    }


    protected void onPause()
    {
        if(registered)
        {
            br.removeAllListeners();
            unregisterReceiver(br);
            registered = false;
        }

        super.onPause();
    }


    public void onSyncEvent(SyncEvent event)
    {
        // Status values other than READY, RECEIVING and REMOVED leave the screen unchanged.
        switch (event.getStatus())
        {
            case READY:
                finish();
                break;

            case RECEIVING:
                processReceiving(event.getParam());
                break;

            case REMOVED:
                processRemoved(event.getParam());
                break;
        }
    }


    /**
     * Resets the album and artist labels from the removed path (index 1 is album, index 2 is
     * artist). It always expands the panel, since a removal has no art to show.
     */
    private void processRemoved(String param)
    {
        TextView syncTitle = findViewById(R.id.synctitle);
        syncTitle.setText("Syncing iTunes");

        //clean up. Change titles back from last file received
        String[] tags = Utils.getLastThreeComponentsFromPath(param, true);
        if ( tags != null)
        {
            TextView albumTitle = findViewById(R.id.albumtitle);
            albumTitle.setText(tags[1]);

            TextView artist = findViewById(R.id.artisttitle);
            artist.setText(tags[2]);
        }

        expandSyncInfoPanel();
    }


    private void processReceiving(String param)
    {
        TextView syncTitle = findViewById(R.id.synctitle);
        syncTitle.setText("Syncing iTunes");

        TextView syncEvent = findViewById(R.id.syncevent);
        syncEvent.setText("Receiving");

        // The suffix match is case-sensitive, so a name ending in ".JPG" falls through to the
        // media-file branch.
        if (param.endsWith(".jpg"))  //artwork
        {
            displaySyncingArt(param);
        }

        else if (param.endsWith(".m3u")) // playlist
        {
            displaySyncingPlaylist(param);
        }

        else //must be a media file [music or video]
        {
            displaySyncingMediaFile(param);
        }
    }


    /**
     * Shows the playlist file name and a fixed "Playlist" label and clears the artist. When tags
     * is null, nothing changes.
     */
    private void displaySyncingPlaylist(String param)
    {
        String[] tags = Utils.getLastThreeComponentsFromPath(param, true);
        if(tags != null)
        {
            TextView fileTitle = findViewById(R.id.filetitle);
            fileTitle.setText(tags[0]);

            TextView albumTitle = findViewById(R.id.albumtitle);
            albumTitle.setText("Playlist");

            TextView artist = findViewById(R.id.artisttitle);
            artist.setText( "");
        }
    }


    /**
     * Art files show a fixed "Art" label with the album and artist from the path. This does not
     * change the image or the panel.
     */
    private void displaySyncingArt(String param)
    {
        String[] tags = Utils.getLastThreeComponentsFromPath(param, true);
        if (tags != null)
        {
            TextView fileTitle = findViewById(R.id.filetitle);
            fileTitle.setText("Art");

            TextView albumTitle = findViewById(R.id.albumtitle);
            albumTitle.setText(tags[1]);

            TextView artist = findViewById(R.id.artisttitle);
            artist.setText(tags[2]);
        }
    }


    private void displaySyncingMediaFile(String param)
    {
        String[] tags = Utils.getLastThreeComponentsFromPath(param, true);
        if (tags != null)
        {
            //media filename
            TextView fileTitle = findViewById(R.id.filetitle);
            fileTitle.setText(tags[0]);

            //album
            TextView albumTitle = findViewById(R.id.albumtitle);
            albumTitle.setText(tags[1]);

            //artist name
            TextView artist = findViewById(R.id.artisttitle);
            artist.setText(tags[2]);
        }


        // showJustAlbumArt means art is or will be shown. minimizeInfoPanel means the art is
        // already in the image view from an earlier file in the same folder, so no decode is
        // needed.
        boolean showJustAlbumArt = false;
        boolean minimizeInfoPanel = false;

        //get dir of this item
        String artpath = null;
        String albumDir = new File(param).getParent();

        // Example: once "/m/A/B/1.mp3" has shown art, "/m/A/B/2.mp3" has the same parent and goes
        // straight to contracting the panel.
        if(albumDir.equals(lastAlbumWithArt))
        {
            //minimize info panel
            showJustAlbumArt = true;
            minimizeInfoPanel = true;
        }
        else
        {
            // artpath is set only in this branch, and this is the only way to reach the decode
            // below.
            File artFile = new File((artpath = (albumDir + "/AlbumArt.jpg")));
            if(artFile.exists())
            {
                showJustAlbumArt = true;
            }
        }


        if(showJustAlbumArt && minimizeInfoPanel == false)
        {
            ImageView albumartview= findViewById(R.id.albumart);
            // Width and height are 0 before layout. Decoding is then skipped and the panel stays
            // expanded, and because lastAlbumWithArt is unchanged, the next file tries again.
            final int w = albumartview.getWidth();
            final int h = albumartview.getHeight();
            if ((w > 0) && (h > 0)) {
                // Decodes downsampled to the view's size. A null bitmap keeps the panel expanded
                // and does not record the folder.
                Bitmap bitmap = BitmapResampler.decodeSampledBitmapFromPath(artpath, w, h);
                if (bitmap != null) {
                    albumartview.setImageBitmap(bitmap);
                    lastAlbumWithArt = albumDir;
                } else
                    showJustAlbumArt = false;
            }
            else
                showJustAlbumArt = false;
        }

        if(showJustAlbumArt)
        {
            contractSyncInfoPanel();
        }
        else
            expandSyncInfoPanel();
    }


    /**
     * Full height at full opacity, so the panel covers the art area.
     */
    private void expandSyncInfoPanel()
    {
        RelativeLayout rlInfo = findViewById(R.id.syncinfopanel);
        ViewGroup.LayoutParams params = rlInfo.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        rlInfo.setLayoutParams(params);
        rlInfo.setAlpha(1.0F);
    }


    /**
     * Wrap-content height at 80% opacity leaves the album art visible around and under the text.
     */
    private void contractSyncInfoPanel()
    {
        RelativeLayout rlInfo = findViewById(R.id.syncinfopanel);
        ViewGroup.LayoutParams params = rlInfo.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rlInfo.setLayoutParams(params);
        rlInfo.setAlpha(0.8F);
    }
}
