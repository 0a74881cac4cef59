package cyledex.net.synctuneswirelessnew.service.BinderInterface;

/**
 * What SyncService offers to the clients bound to it. Each call hands work to the scanner thread
 * and returns false when that thread is not running.
 */
public interface SyncServiceInterface {
    public boolean rescanExistingMedia();
    public boolean removeAllRedundantMedia();
    public boolean requestSyncStats();
}
