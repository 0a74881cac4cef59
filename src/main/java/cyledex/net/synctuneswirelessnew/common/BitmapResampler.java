package cyledex.net.synctuneswirelessnew.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images scaled down to about the size they are shown at.
 */
public class BitmapResampler
{
    /**
     * The sample size is the largest power of two that keeps both sides at least the requested
     * size. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while ((options.outWidth / (sampleSize * 2) >= reqWidth) && (options.outHeight / (sampleSize * 2) >= reqHeight))
        {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
