package cyledex.net.synctuneswirelessnew.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.db.SyncedFilesDBManager;
import cyledex.net.synctuneswirelessnew.service.db.SyncedFilesSQLDBManager;

/**
 * ScannerThread contains the Android Looper and serves as the background worker
 * thread. It inserts and removes tracks from the Android media database via
 * MediaScanner. The messaging handler is then used to
 * forward messages from the SyncServerListener to the ScannerThread.
 * 
 * @see MediaScanner, MediaUpdater
 */

public class MediaScannerThread extends Thread {
    //messaging handler that is used to post messages to ScannerThread
    private Handler mHandler = null;

    //context to hold application information and can be used to retrieve system services
    private Context context = null;

    private boolean stop = false;

    //callback receiving the sync statistics
    private SyncStatsListener statsListener = null;

    //synchronization directory, must be set before the thread is started
    private String syncDir = null;

    //custom MediaScanner that directly modifies the Android media database
    private MediaScanner mediaScanner = null;

    private SyncedFilesDBManager syncedFilesDB = null;

    public MediaScannerThread(Context c) {
        this.context = c;

        mediaScanner = new MediaScanner(context);

        syncedFilesDB = new SyncedFilesSQLDBManager(context);
        // The synced-files DB is opened on the creating thread and freed on this thread after the
        // loop ends.
        syncedFilesDB.init();

        setName("MediaScannerThread");
    }

    /**
     * Called on the scanner thread, not the thread that started it.
     */
    public static interface SyncStatsListener {

        public void updateSyncStats(int tracks, int videos, int playlists);
    }

    /**
     * Message types and bundle keys used to post work to the ScannerThread.
     */
    public static class ScanMessage {

        /**
         * These values become Message.what codes and must stay distinct. The numbers are used, not
         * the declaration order.
         */
        public static enum ScanType {
            SCAN_NEW_MEDIAFILES(10), SCAN_REMOVED_MEDIAFILES(11),
            SCAN_NEW_PLAYLISTS(12),
            SCAN_REMOVED_PLAYLISTS(16),
            SCAN_ALL_EXISTING(13),
            SCAN_ALL_REDUNDANT(14),
            SCAN_PUBLISH_STATS(15);

            private final int value;

            private ScanType(int i) {
                value = i;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * Media messages carry a string list under KEY_MEDIAFILES, playlist messages one under
         * KEY_PLAYLISTS. Folder scans and stats carry a single string under KEY_SCAN_SYNCDIR.
         */
        public static final String KEY_MEDIAFILES = "mediafiles";
        public static final String KEY_PLAYLISTS = "playlistfiles";
        public static final String KEY_SCAN_SYNCDIR = "scanDir";

        public ScanMessage(ScanType what, String messageContent) {

        }
    }

    /**
     * Returns the messaging handler used by Looper
     * 
     * @return Handler mHandler
     */
    public Handler getHandler() {
        // Null until run() has created the Handler.
        return mHandler;
    }

    //public setter that sets the statsListener field - required for callback invocation
    public void setStatsListener(SyncStatsListener statsListener) {
        this.statsListener = statsListener;
    }

    //public setter used to set the syncDir field - required before the thread runs
    public void setSyncDir(String dir) {
        this.syncDir = dir;
    }

    /**
     * Counts for the folder named in the message. The listener is called on this scanner thread.
     */
    private void collectAndPublishStats (String syncDir) {
        int numTracks, numVideos, numPlaylists;

        numTracks = mediaScanner.countSyncedAudio (syncDir);
        numVideos = mediaScanner.countSyncedVideo (syncDir);
        numPlaylists = mediaScanner.countPlaylists (syncDir);
        statsListener.updateSyncStats (numTracks, numVideos, numPlaylists);
    }

    /**
     * Removes recorded files whose path lies outside the given folder: the store entry, the file
     * and the record.
     */
    private void removeAllMediaOutsideFolder (String syncDir) {
        String fullPath, clause;
        List<String> pathsOutsideSyncDir;

        fullPath = Utils.appendSlashIfNeeded (syncDir);
        // "%s%%" appends a literal % as the LIKE wildcard, e.g. "/sdcard/Music" becomes
        // "/sdcard/Music/%". The trailing slash keeps "/sdcard/Music2/a.mp3" from counting as
        // inside the folder.
        clause = String.format ("%s%%", fullPath);
        pathsOutsideSyncDir = syncedFilesDB.getMatchingPaths ("NOT LIKE", clause);
        // A null or empty result leaves the store, the disk and the synced record untouched.
        if (pathsOutsideSyncDir == null || pathsOutsideSyncDir.size() == 0)
            return;
        //process each file
        for (String filePath : pathsOutsideSyncDir) {
            //remove playlist files first
            if (filePath.endsWith ("m3u")) {
                mediaScanner.deletePlaylistByPath (filePath);
            }
            //now remove media file items
            else {
                removeMediaFromAndroidMediaStore (filePath);
            }
            // The file on disk is removed after its store entry. The result of delete() is
            // ignored, so the path is dropped from the synced record either way.
            new File (filePath).delete();
        }
        // Paths are dropped from the synced record in one batch, after the loop has handled every
        // one of them.
        syncedFilesDB.removePaths (pathsOutsideSyncDir);
    }

    /**
     * Re-inserts paths already recorded under the folder. The synced record itself is not changed.
     */
    private void scanAllMediaInFolder (String syncDir) {
        String fullPath, clause;
        List<String> pathsInsideSyncDir, playlistsInsideSyncDir;

        fullPath = Utils.appendSlashIfNeeded (syncDir);
        clause = String.format ("%s%%", fullPath);
        pathsInsideSyncDir = syncedFilesDB.getMatchingPaths ("LIKE", clause);
        if (pathsInsideSyncDir == null || pathsInsideSyncDir.size() == 0)
            return;
        //process each file
        playlistsInsideSyncDir = new ArrayList<String> ();
        for (String filePath : pathsInsideSyncDir) {
            //ignore non-existent paths
            if (!new File(filePath).exists ()) {
                // Recorded paths missing on disk are skipped but stay in the synced record.
                continue;
            }
            //collect playlists
            if (filePath.endsWith ("m3u")) {
                playlistsInsideSyncDir.add (filePath);
            }
            //now insert media file items
            else {
                addMediaToAndroidMediaStore (filePath, true);
            }
        }
        if (playlistsInsideSyncDir.size() > 0) {
            // Playlists go in one batch after the media loop, so the tracks they list have already
            // been offered to the store.
            mediaScanner.processPlaylists (playlistsInsideSyncDir);
        }
    }

    /**
     * Returns the new row id, or -1 when the MIME type is neither audio nor video or the item is
     * already in the store. If a type matches both checks, the video id is returned.
     */
    private long addMediaToAndroidMediaStore (String filePath, boolean enforceUniqueness) {
        long id = -1;
        //process audio tracks
        if (Utils.getMimeType(filePath).contains("audio/")) {
            if (!mediaScanner.containsSong(filePath)) {
                //Always delete before reinserting!
                mediaScanner.deleteFile(filePath);
                id = mediaScanner.insertSong (filePath, "", "", "");
            }
        }
        //process video tracks
        if (Utils.getMimeType(filePath).contains("video/")) {
            if (!mediaScanner.containsVideo(filePath)) {
                //Always delete before reinserting!
                mediaScanner.deleteFile(filePath);
                id = mediaScanner.insertVideo (filePath, "", "", "");
            }
        }
        return id;
    }

    /**
     * Returns the id from the last matching delete, or -1 when the type is neither audio nor
     * video.
     */
    private long removeMediaFromAndroidMediaStore (String filePath) {
        long id = -1;
        //process audio track removal
        if (Utils.getMimeType(filePath).contains("audio/")) {
            id = mediaScanner.deleteSong (filePath);
        }
        //process video track removal
        if (Utils.getMimeType(filePath).contains("video/")) {
            id = mediaScanner.deleteVideo (filePath);
        }
        return id;
    }

    /**
     * Store playlists are removed by the name derived from each path, then the paths leave the
     * synced record.
     */
    private void processRemovedPlaylists (List<String> playlistFiles) {
        String path;

        for (String filePath : playlistFiles) {
            path = Utils.getFileNameFromPath (filePath, true);
            mediaScanner.deletePlaylistByName (path);
        }
        syncedFilesDB.removePaths (playlistFiles);
    }

    private void processNewPlaylists (List<String> playlistFiles) {
        //given list of full file paths, check existence, and parse entries
        mediaScanner.processPlaylists(playlistFiles);
        syncedFilesDB.addPaths (playlistFiles);
    }

    private void processRemovedMedia (List<String> removedMedia) {
        for (String filePath : removedMedia) {
            removeMediaFromAndroidMediaStore (filePath);
        }
        syncedFilesDB.removePaths (removedMedia);
    }

    private void processNewMedia (List<String> newMedia) {
        for (String filePath : newMedia) {
            addMediaToAndroidMediaStore (filePath, true);
        }
        syncedFilesDB.addPaths (newMedia);
    }

    //main logic of ScannerThread, gets called at start
    @Override
    public void run() {
        // setStatsListener() and setSyncDir() must be called before start(). Otherwise the thread
        // throws here without creating a Looper or Handler.
        if (statsListener == null || syncDir == null) {
            throw new RuntimeException ("Invalid statsListner or syncDir");
        }
        // Looper.prepare() must come before the Handler is created so the Handler binds to this
        // thread. Until then getHandler() returns null.
        Looper.prepare();
        //messaging handler that delegates work to particular types of messages
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Bundle data = msg.getData();

                //process incremental new media file message
                if (msg.what == ScanMessage.ScanType.SCAN_NEW_MEDIAFILES.getValue()) {
                    ArrayList<String> newMedia = data.getStringArrayList(
                            MediaScannerThread.ScanMessage.KEY_MEDIAFILES);
                    if (newMedia != null) {
                        processNewMedia (newMedia);
                    }
                }
                //process removed media files message
                else if (msg.what == ScanMessage.ScanType.SCAN_REMOVED_MEDIAFILES.getValue()) {
                    ArrayList<String> removedMedia = data.getStringArrayList(
                            MediaScannerThread.ScanMessage.KEY_MEDIAFILES);
                    if (removedMedia != null) {
                        processRemovedMedia (removedMedia);
                    }
                }
                //process removed playlists message
                else if (msg.what == ScanMessage.ScanType.SCAN_REMOVED_PLAYLISTS.getValue()) {
                    ArrayList<String> removedPlaylists = data.getStringArrayList(
                            MediaScannerThread.ScanMessage.KEY_PLAYLISTS);
                    if (removedPlaylists != null) {
                        processRemovedPlaylists (removedPlaylists);
                    }
                }
                //process incremental playlist message
                else if (msg.what == ScanMessage.ScanType.SCAN_NEW_PLAYLISTS.getValue()) {
                    ArrayList<String> newPlaylists = data.getStringArrayList(
                            MediaScannerThread.ScanMessage.KEY_PLAYLISTS);
                    if (newPlaylists != null) {
                        processNewPlaylists (newPlaylists);
                    }
                }
                //process scanning of existing music
                else if (msg.what == ScanMessage.ScanType.SCAN_ALL_EXISTING.getValue()) {
                    // These three messages use the folder from the message, not the syncDir field.
                    String scanSyncDir = data.getString(MediaScannerThread.ScanMessage.KEY_SCAN_SYNCDIR);
                    scanAllMediaInFolder (scanSyncDir);
                }
                //process a scan for redundant files/dirs/playlists
                else if (msg.what == ScanMessage.ScanType.SCAN_ALL_REDUNDANT.getValue()) {
                    String scanSyncDir = data.getString(MediaScannerThread.ScanMessage.KEY_SCAN_SYNCDIR);
                    removeAllMediaOutsideFolder (scanSyncDir);
                }
                else if (msg.what == ScanMessage.ScanType.SCAN_PUBLISH_STATS.getValue()) {
                    String scanSyncDir = data.getString(MediaScannerThread.ScanMessage.KEY_SCAN_SYNCDIR);
                    // statsListener is non-null here because run() checks it before the loop
                    // starts.
                    collectAndPublishStats (scanSyncDir);
                }
            }
        };
        //process messages until the looper quits
        Looper.loop();

        //ensure that resources are freed
        syncedFilesDB.free();
    }
}
