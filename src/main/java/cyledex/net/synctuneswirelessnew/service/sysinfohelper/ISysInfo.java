/*
 * Contract for reporting app, device and platform identity strings, plus a JSON array of detected
 * configuration issues.
 */
package cyledex.net.synctuneswirelessnew.service.sysinfohelper;

import org.json.JSONArray;

public interface ISysInfo {
    public JSONArray getIssues();
    public String getAppVersionName();
    public String getAppVersionCode();
    public String getAppPackageName();
    public String getDeviceID();
    public String getDeviceName();
    public String getPlatformVersion();
}
