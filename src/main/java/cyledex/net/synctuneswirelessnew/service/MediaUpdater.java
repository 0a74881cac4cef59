package cyledex.net.synctuneswirelessnew.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Settings;

/**
 * MediaUpdater implements the SyncServerListener and provides a callback to the
 * WirelessSyncServer when files are added, removed or otherwise need to change
 * in the Media database. The MediaUpdater forwards messages to the
 * ScannerThread messaging Handler (by creating Message objects containing bundled data) to be executed
 * in a background thread. 
 * @see MediaScannerThread, WirelessSyncServer.SyncServerListener
 */
public class MediaUpdater implements WirelessSyncServer.SyncServerListener {
    //context object to maintain state and get info about app
    private Context context = null;

    //container for playlist files that were removed
    private List<String> removedPlaylists = new ArrayList<String>();

    //container for music files that were removed
    private List<String> removedMusicFiles = new ArrayList<String>();

    //container for playlist files that were added
    private List<String> newPlaylists = new ArrayList<String>();

    //container for music and video files that were added
    private List<String> newMusicFiles = new ArrayList<String>();

    //we need a reference to the ScannerThread object that we will use to retreive
    // the background ScannerThread messaging handler
    private MediaScannerThread msThread = null;

    //constructor that accepts the application's context and placeholder for ScannerThread
    public MediaUpdater(Context c, MediaScannerThread msThread) {
        // The thread may not be running yet. This is checked only when work is forwarded.
        context = c;
        this.msThread = msThread;
    }

    //main onSyncEvent callback for SyncServerListener
    @Override
    public void onSyncEvent(WirelessSyncServer.SyncServerListener.SyncEvent evt) {
        //get current status
        switch (evt.getStatus()) {
        // RECEIVED and REFRESH_EXISTING are queued the same way, as new files.
        case REMOVED:
            //insert files into "removed" lists for processing
            insertRemovedFile(evt.getParam());
            break;
        case RECEIVED:
        case REFRESH_EXISTING:
            //insert files into "new" lists for processing
            insertNewFile(evt.getParam());
            break;
        case CONN_CLOSED:
            //update DB only when client closes connection, not while client is pushing new tracks
            updateMediaCache();
            break;
        default:
            //other events can be ignored
            break;
        }
    }

    /**
     * Runs once per connection, so a connection's changes are handled as one batch.
     */
    private void updateMediaCache() {
        Intent i = null;
        Settings prefs;

        //on older platforms, broadcast media mounted for internal and SD storage
        if ((newMusicFiles.size() > 0 || newPlaylists.size() > 0) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            prefs = new Settings (context);
            i = new Intent (Intent.ACTION_MEDIA_MOUNTED, Uri.parse ("file://" + Environment.getExternalStorageDirectory ()));
            context.sendBroadcast (i);
            i = new Intent (Intent.ACTION_MEDIA_MOUNTED, Uri.parse ("file://" + prefs.getSdPath()));
            context.sendBroadcast (i);
        }

        //reset (optionally rescan) playlists, send new music and video files for scanning
        if (removedPlaylists.size() > 0 || removedMusicFiles.size() > 0 || newMusicFiles.size() > 0 || newPlaylists.size() > 0) {
            forwardMediaForScanning();
        }

        //clear all cache and lists
        clearCache();
    }

    //clear all cached lists - should be done after each disconnection
    private void clearCache() {
        removedPlaylists.clear();
        removedMusicFiles.clear();
        newMusicFiles.clear();
        newPlaylists.clear();
    }

    private void sendScannerMessage (MediaScannerThread.ScanMessage.ScanType type,
                                     String paramKey,
                                     List<String> paramValue) {
        ArrayList<String> paramValueList = null;

        // getHandler() is non-null here because forwardMediaForScanning() checks it first.
        Message msg = msThread.getHandler().obtainMessage();
        Bundle msgData = new Bundle();

        // The lists are copied because clearCache() empties the originals right after sending,
        // while the scanner thread reads the bundle later.
        paramValueList = new ArrayList<String> (paramValue.size());
        paramValueList.addAll (paramValue);


        msgData.putStringArrayList (paramKey, paramValueList);
        msg.what = type.getValue();
        msg.setData (msgData);
        msThread.getHandler().sendMessage (msg);
    }
    //this method creates message objects and hands over work to ScannerThread
    private void forwardMediaForScanning() {
        //first test the scanner thread and deferred processing of Message objects
        if (msThread.isAlive() == false || msThread.getHandler() == null) {
            throw new RuntimeException ("ScannerThread is not running..");
        }

        //forward removed playlists
        if (removedPlaylists.size() != 0) {
           // The Looper handles messages in send order, so new playlists are processed after the
           // new media files of the same connection.
           sendScannerMessage (MediaScannerThread.ScanMessage.ScanType.SCAN_REMOVED_PLAYLISTS,
                               MediaScannerThread.ScanMessage.KEY_PLAYLISTS,
                               removedPlaylists);
        }
        //forward new music and video files for scanning
        if (newMusicFiles.size() != 0) {
            sendScannerMessage (MediaScannerThread.ScanMessage.ScanType.SCAN_NEW_MEDIAFILES,
                                MediaScannerThread.ScanMessage.KEY_MEDIAFILES,
                                newMusicFiles);
        }

        //forward removed music files for scanning
        if (removedMusicFiles.size() != 0) {
            sendScannerMessage (MediaScannerThread.ScanMessage.ScanType.SCAN_REMOVED_MEDIAFILES,
                                MediaScannerThread.ScanMessage.KEY_MEDIAFILES,
                                removedMusicFiles);
        }

        //forward new playlist files for scanning
        if (newPlaylists.size() != 0) {
            sendScannerMessage (MediaScannerThread.ScanMessage.ScanType.SCAN_NEW_PLAYLISTS,
                                MediaScannerThread.ScanMessage.KEY_PLAYLISTS,
                                newPlaylists);
        }
    }

    //helper method for inserting files to either new list depending on file extension
    private void insertNewFile(String filename) {
        // Receiving a playlist again cancels one pending removal of the same path, since
        // List.remove drops only the first match.
        if (filename.endsWith(".m3u") == true) {
            newPlaylists.add(filename);
            removedPlaylists.remove(filename);
        }
        else if (filename.endsWith(".jpg") == false) {
            newMusicFiles.add(filename);
        }
    }

    //helper method for inserting files to either removed list depending on file extension
    private void insertRemovedFile(String filename) {
        if (filename.endsWith(".m3u") == true) {
            removedPlaylists.add(filename);
        }
        else if (filename.endsWith(".jpg") == false) {
            removedMusicFiles.add(filename);
        }
    }
}
