package cyledex.net.synctuneswirelessnew;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Writes the preferences that common/Settings reads, into the file named by R.string.prefname.
 * The service reads them when it starts; MainActivity applies "service_on" when it shows again.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(getString(R.string.prefname));
        addPreferencesFromResource(R.xml.preferences);
    }
}
