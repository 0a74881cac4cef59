/*
 * Reads the app version and package data from the PackageManager, and the device product name,
 * once at construction, then serves them from fields. The device id is resolved lazily. The first
 * getDeviceID call reads a stored uid from Settings and recomputes it through calculateDeviceID
 * when it is missing or is one of the listed unusable values. The new value is saved back and
 * cached in a field for later calls. getIssues builds its JSON issue list afresh on each call from
 * the current battery-optimization state.
 */
package cyledex.net.synctuneswirelessnew.service.sysinfohelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysInfoGetter implements ISysInfo {
    private static final String COMPONENT = "SYSINFOHELPER";
    private Context context = null;

    private String appVersionName = "";
    private String appVersionCode = "";
    private String appPackageName = "";
    private String deviceName = "";
    /**
     * Filled lazily by getDeviceID and reused afterwards.
     */
    private String deviceID = "";

    public SysInfoGetter(Context context){
        this.context = context;

        PackageInfo pInfo = null;

        try
        {
            String strPackageName = context.getPackageName();
            pInfo = context.getPackageManager().getPackageInfo(strPackageName, 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(COMPONENT, String.format("package not found error %s", e.toString()));
        }

        appVersionName = pInfo.versionName;
        // versionCode is an int, so it is stored as its decimal string to match the interface's
        // String getter.
        appVersionCode = Integer.toString(pInfo.versionCode);
        appPackageName = pInfo.packageName;
        deviceName = Build.PRODUCT;
    }

    @Override
    public String getAppVersionName() {
        return appVersionName;
    }

    @Override
    public String getAppVersionCode() {
        return appVersionCode;
    }

    @Override
    public String getAppPackageName() {
        return appPackageName;
    }

    // stored uid, recalculated when missing or unusable
    @Override
    public String getDeviceID() {
        String id;

        // Only the first call does the lookup; later calls return the cached field without
        // touching Settings.
        if(deviceID.equals("")) {
            Settings settings = new Settings(context);
            id = settings.getUid();

            // A stored value that is null or one of these two listed strings is replaced with a
            // freshly calculated id, which is then persisted so the next Settings read returns it.
            if((id == null) || (id.equals("unavailable")) || (id.equals("02:00:00:00:00:00"))) {
                id = calculateDeviceID();
                settings.setUid(id);
            }

            deviceID = id;
        }

        return deviceID;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getPlatformVersion() {
        // The API level comes back as a string, e.g. "23" on an API 23 device.
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    @Override
    public JSONArray getIssues() {
        JSONArray arr = new JSONArray();

        // isIgnoringBatteryOptimizations exists only from API 23 (M), so older platforms always
        // get an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // report an issue when battery optimization is not ignored for this app
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // An issue object is added only while the app is still subject to battery
            // optimization; otherwise the array stays empty.
            if(!pm.isIgnoringBatteryOptimizations(packageName)){
                String severity = "critical";
                String issueID = "not.ignorning.battery.opt";
                String title = "Disconnection can occur";
                String details = "details";
                String solUrl = "http://solutions.example";

                arr.put(buildIssueObject(severity, issueID, title, details, solUrl));
            }
        }

        return arr;
    }

    private JSONObject buildIssueObject(String severity, String issueId, String issueTitle, String issueDetails, String solutionURL){
        JSONObject obj = new JSONObject();
        // put declares JSONException, so it is rethrown unchecked and callers of getIssues need
        // not handle it.
        try{
            obj.put("severity", severity);
            obj.put("issueid", issueId);
            obj.put("title", issueTitle);
            obj.put("detail", issueDetails);
            obj.put("solutionURL", solutionURL);

        } catch(JSONException exc){
            throw new RuntimeException("Error packing issues in json");
        }

        return obj;
    }

    private String calculateDeviceID(){
        String id = null;

        // Below API 23 the context-based MAC lookup is used; from API 23 on, the parameterless
        // variant is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            id = Utils.getMacAddress(context);
        else{
            id = Utils.getMacAddressEx();
        }


        // Each fallback runs only when the previous source gave null or only whitespace: the MAC
        // address first, then ANDROID_ID, then manufacturer plus product, and last the literal
        // "unknown".
        if((id == null) || (id.trim().length() == 0)) {
            // fallback to android_id
            id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);


            if((id == null) || (id.trim().length() == 0)) {
                // fallback to manufacturer and product names
                id = Build.MANUFACTURER + Build.PRODUCT;

                if((id == null) || (id.trim().length() == 0)) {
                    id = "unknown";
                }
            }
        }

        return id;
    }
}
