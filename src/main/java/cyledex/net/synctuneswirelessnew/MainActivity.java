/*
 * Drives the app's main screen and keeps SyncService in line with the saved settings. Each
 * onResume starts or stops the service, binds to it without creating it, builds a fresh
 * InfoDisplayManager for the card list, and registers a broadcast receiver that passes sync events
 * to that manager and to this activity. onPause undoes all of this in reverse order. While a
 * binding is live, the menu actions go to the service through syncService, which is null at all
 * other times. Help buttons on the cards come back to onClick, and any sync event seen while
 * SyncService reports syncing opens SyncingActivity.
 */
package cyledex.net.synctuneswirelessnew;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cyledex.net.synctuneswirelessnew.common.AppStatPrefs;
import cyledex.net.synctuneswirelessnew.common.DiskSpace;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.SyncEventBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.service.BinderInterface.SyncServiceBinder;
import cyledex.net.synctuneswirelessnew.service.BinderInterface.SyncServiceInterface;
import cyledex.net.synctuneswirelessnew.service.SyncService;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

/**
 * The main screen: the IP panel and the cards that InfoDisplayManager chooses. It starts or stops
 * SyncService as the settings say, and opens SyncingActivity when a sync is under way.
 */
public class MainActivity extends AppCompatActivity implements WirelessSyncServer.SyncServerListener,
        View.OnClickListener
{
    /**
     * Item ids given in onCreateOptionsMenu and matched in onOptionsItemSelected, so the two
     * values must stay distinct.
     */
    private static final int MENU_RESCAN = 1;
    private static final int MENU_REMOVE_REDUNDANT = 2;

    /**
     * Passed to InfoDisplayManager in onResume; through it the manager writes the address, port
     * and network name into the panel.
     */
    public interface IPPanelUpdater
    {
        public void updateIP(String ip);
        public void updatePort(String port);
        public void updateSSID(String ssid);
    }

    private InfoDisplayManager infoDisplayManager = null;
    private SyncEventBroadcastReceiver syncEventReceiver = null;
    private SyncServiceInterface syncService = null;

    // The three TextViews of the IP panel.
    private IPPanelUpdater ipPanel = new IPPanelUpdater()
    {
        @Override
        public void updateIP(String ip)
        {
            ((TextView) findViewById(R.id.ip)).setText(ip);
        }

        @Override
        public void updatePort(String port)
        {
            ((TextView) findViewById(R.id.port)).setText(port);
        }

        @Override
        public void updateSSID(String ssid)
        {
            ((TextView) findViewById(R.id.ssid)).setText(ssid);
        }
    };

    /**
     * syncService is set only between these callbacks and onPause, and both callbacks run on the
     * main thread, as the menu handlers do.
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast expects the service's own binder class, so this works only when the bound
            // service is SyncService in this process.
            syncService = ((SyncServiceBinder) binder).getSyncServiceInt();
            // Asks at once for the current sync statistics; per the interface, the call returns
            // false, ignored here, when the scanner thread is not running.
            syncService.requestSyncStats();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called only when the service is lost unexpectedly, not on unbindService, so onPause
            // clears the field itself.
            syncService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // Counted once per onCreate.
        new AppStatPrefs(this).incrementAppRunCount();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        Intent serviceIntent = new Intent(this, SyncService.class);
        // Setting off stops any running service; setting on starts it only when the system lists
        // no running SyncService.
        if(!new Settings(this).serviceOn())
            stopService(serviceIntent);
        else if(!Utils.isServiceRunning(this))
            startService(serviceIntent);
        // Flag 0 (no BIND_AUTO_CREATE) binds only to a service that already exists, so with the
        // setting off syncService stays null and the menu does nothing.
        bindService(serviceIntent, connection, 0);

        // free() drops everything, so each resume gets a new manager.
        infoDisplayManager = new InfoDisplayManager(findViewById(R.id.rv), ipPanel, this, this);
        infoDisplayManager.init();

        syncEventReceiver = new SyncEventBroadcastReceiver();
        // Listeners run in the order added, so the cards are updated before onSyncEvent may open
        // SyncingActivity.
        syncEventReceiver.addListener(infoDisplayManager);
        syncEventReceiver.addListener(this);
        registerReceiver(syncEventReceiver, new IntentFilter(SyncService.BRODCAST_ACTION));
    }


    @Override
    protected void onPause()
    {
        // The receiver is unregistered first so no broadcast can reach the manager after free().
        unregisterReceiver(syncEventReceiver);
        syncEventReceiver.removeAllListeners();
        syncEventReceiver = null;

        infoDisplayManager.free();
        infoDisplayManager = null;

        // No disconnect callback follows an ordinary unbind, so the field is cleared here.
        unbindService(connection);
        syncService = null;

        super.onPause();
    }


    @Override
    public void onSyncEvent(SyncEvent event)
    {
        // Every event type triggers this check; the static isSyncing() decides, not the event's
        // status.
        if(SyncService.isSyncing())
            startActivity(new Intent(this, SyncingActivity.class));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_RESCAN, Menu.NONE, "Rescan synced media");
        menu.add(Menu.NONE, MENU_REMOVE_REDUNDANT, Menu.NONE, "Remove media outside sync folder");
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Not bound while the service is off.
        if(syncService == null)
            return false;
        // Returns whatever the service answers, which is false when its scanner thread isn't
        // running, so the item then counts as not handled.
        if(item.getItemId() == MENU_RESCAN)
            return syncService.rescanExistingMedia();
        if(item.getItemId() == MENU_REMOVE_REDUNDANT)
            return syncService.removeAllRedundantMedia();
        return super.onOptionsItemSelected(item);
    }


    // Help buttons on the cards; the tag holds which one.
    @Override
    public void onClick(View v)
    {
        // The tag must be a HELP_BUTTONS value, since any other type makes this cast throw; values
        // without a case do nothing.
        switch ((InfoDisplayManager.HELP_BUTTONS) v.getTag())
        {
            case ENABLE_WIFI:
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
            case UNINSTALL_APP:
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                break;
            // The write-protected warning and the preferences button both open SettingsActivity.
            case WRITE_PRROTECTED:
            case OPEN_APP_PREFS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case DESKTOP_APP_LINK:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.desktop_app_url))));
                break;
            case PLAY_MUSIC:
                // Lets the system pick its main music app through a selector intent.
                startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
                break;
            case SHOW_SYNC_LOCATION:
                // Path and free space are read each time the button is pressed, so the dialog
                // reflects current storage.
                String syncPath = new Settings(this).getSyncPath();
                DiskSpace space = new DiskSpace(syncPath);
                // The %% in the format prints a literal percent sign, so a free share of 40 shows
                // as "(40%)".
                new AlertDialog.Builder(this)
                        .setTitle("Sync location")
                        .setMessage(String.format("%s\n%s free (%d%%)", syncPath,
                                DiskSpace.bytesToHuman(space.getAvailableSize()), space.getPercentAvailable()))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
        }
    }
}
