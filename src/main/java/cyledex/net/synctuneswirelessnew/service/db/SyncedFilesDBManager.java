package cyledex.net.synctuneswirelessnew.service.db;

import java.util.List;

/**
 * Records the full paths of the files that were synced to the device.
 */
public interface SyncedFilesDBManager {
    public boolean init();
    public boolean free();
    public List<String> getMatchingPaths(String likeClause, String pathName);
    public int removeMatchingPaths(String likeClause, String pathName);
    public int addPaths(List<String> pathNames);
    public int removePaths(List<String> pathNames);
}
