/*
 * Takes a snapshot of a file system's sizes through StatFs at construction and on each
 * refreshDiskSpace call. Static helpers format byte counts in 1024-based units with up to two
 * decimals.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.os.StatFs;

import java.text.DecimalFormat;

public class DiskSpace
{
    private long availableSize;
    private long freeSize;
    private long blockSize;
    private long totalSize;
    private String path = null;

    public DiskSpace(String path)
    {
        this.path = path;
        refreshDiskSpace();
    }


    public void refreshDiskSpace()
    {
        StatFs stat = new StatFs(this.path);
        this.blockSize = stat.getBlockSize();
        // Each size is block size times block count, held as a long. The values stay fixed until
        // refreshDiskSpace runs again.
        this.totalSize = blockSize * stat.getBlockCount();
        this.availableSize = blockSize * stat.getAvailableBlocks();
        this.freeSize = blockSize * stat.getFreeBlocks();

    }


    public long getTotalSize()
    {
        return totalSize;
    }


    public long getAvailableSize()
    {
        return availableSize;
    }


    public int getPercentAvailable()
    {
        // Float division, then truncation: 3 GB available of 16 GB gives 18.75, which is returned
        // as 18.
        return (int) ((float)availableSize/totalSize*100.0F);
    }


    public static String floatForm (double d)
    {
        // "#.##" drops trailing zeros: 1.50 prints as "1.5" and 2.0 as "2".
        return new DecimalFormat("#.##").format(d);
    }


    public static String bytesToHuman(long size)
    {
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;


        // Example: 1536 is at least Kb and below Mb, so it prints 1536/1024 as "1.5 Kb". Negative
        // sizes are below Kb and print as bytes.
        if (size <  Kb)                 return floatForm(size)                  + " byte";
        if (size >= Kb && size < Mb)    return floatForm((double) size / Kb)    + " Kb";
        if (size >= Mb && size < Gb)    return floatForm((double) size / Mb)    + " Mb";
        if (size >= Gb && size < Tb)    return floatForm((double) size / Gb)    + " Gb";
        if (size >= Tb && size < Pb)    return floatForm((double) size / Tb)    + " Tb";
        if (size >= Pb && size < Eb)    return floatForm((double) size / Pb)    + " Pb";
        if (size >= Eb)                 return floatForm((double) size / Eb)    + " Eb";

        return "???";
    }
}
