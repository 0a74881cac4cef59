/*
 * Keeps a persistent app-launch counter in the private "App_stats" preferences file. The counter
 * reads as 0 until first written and is incremented by a read followed by a write.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppStatPrefs
{
    private SharedPreferences sharedPrefs = null;
    private Context context = null;
    private static final String KEY_APP_RUN_COUNT = "app_run_count";

    public AppStatPrefs(Context context)
    {
        this.sharedPrefs = context.getSharedPreferences("App_stats", Context.MODE_PRIVATE);
        this.context = context;
    }


    public void incrementAppRunCount()
    {
        long appRunCount = getAppRunCount();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(KEY_APP_RUN_COUNT, appRunCount + 1);
        // commit writes synchronously, so the new count is stored before the method returns.
        editor.commit();
    }


    public long getAppRunCount()
    {
        return sharedPrefs.getLong(KEY_APP_RUN_COUNT, 0);
    }

}
