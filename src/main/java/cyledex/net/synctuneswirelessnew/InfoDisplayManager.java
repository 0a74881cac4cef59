/*
 * Keeps a RecyclerView status list and an IP panel in step with Wifi connectivity, sync service
 * state, sync location writability, free/paid package conflicts and media counts. init() reads the
 * current state, creates the adapter, renders once, then starts a Wifi reporter and a sync stats
 * receiver. Their callbacks, and service events, update state fields and call refresh(). refresh()
 * pushes IP, port and SSID to the panel and rebuilds the message list from the flags through a
 * fixed decision tree. init() must run before any refresh, because the adapter is created there,
 * and free() stops the listeners and drops every reference.
 */
package cyledex.net.synctuneswirelessnew;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cyledex.net.synctuneswirelessnew.common.Person;
import cyledex.net.synctuneswirelessnew.common.RVAdapter;
import cyledex.net.synctuneswirelessnew.common.Settings;
import cyledex.net.synctuneswirelessnew.common.SyncStatsBroadcastReceiver;
import cyledex.net.synctuneswirelessnew.common.Utils;
import cyledex.net.synctuneswirelessnew.common.WifiConnectionReporter;
import cyledex.net.synctuneswirelessnew.service.WirelessSyncServer;

public class InfoDisplayManager implements WifiConnectionReporter.WifiConnectionListener,
		WirelessSyncServer.SyncServerListener, View.OnClickListener, SyncStatsBroadcastReceiver.SyncStatsReceiver {

	/*----------------------------- Constructor -----------------------------*/
	public InfoDisplayManager(RecyclerView rv,
							  MainActivity.IPPanelUpdater ipupdater,
							  Context c,
							  View.OnClickListener helpButtonClickListener) {
		// buildMessages reads the parameter c, not the field, which is only assigned below; it
		// prepares the colors and fixed messages before anything is rendered.
		buildMessages(c);
		this.helpButtonClickListener = helpButtonClickListener;
		this.rv = rv;
		this.ipPanelUpdater = ipupdater;
		this.c = c;
	}

	/**
	 * Tells the help click listener which action a message's button stands for; values run 1 to 7
	 * in declaration order.
	 */
	public enum HELP_BUTTONS {
		ENABLE_WIFI(1),
		UNINSTALL_APP(2),
		WRITE_PRROTECTED(3),
		OPEN_APP_PREFS(4),
		DESKTOP_APP_LINK(5),
		PLAY_MUSIC(6),
		SHOW_SYNC_LOCATION(7);

		private final int value;

		private HELP_BUTTONS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	// CONSTANTS
	private static String IP_UNKNOWN = "----";
	/**
	 * One placeholder marks an unknown IP, port or SSID; the disconnect and service-stop paths
	 * reset fields back to these values.
	 */
	private static String PORT_UNKNOWN = "----";
	private static String SSID_UNKNOWN = "----";

	// CONTEXT
	private Context c;

	// STATE VARIABLE
	private boolean wificonnected = false;

	private boolean synclocationwritable = false;

	private boolean freepackageinstalled = false;
	private boolean paidpackageinstalled = false;

	private boolean servicerunning = false;
	/**
	 * The port is only known while the service runs; setServiceState swaps between the settings
	 * port and the placeholder.
	 */
	private String currentPort = PORT_UNKNOWN;
	private String currentIP = IP_UNKNOWN;
	private String currentSSID = SSID_UNKNOWN;
	private String syncPath = "";

	/**
	 * Counts stay -1 until the first stats broadcast, so the count message first reads "-1 Audio
	 * -1 Video (In curr location)".
	 */
	private int audiocount = -1;
	private int videocount = -1;
	private int playlistcount = -1;

	// COLOR
	int colorNormal;
	int colorError;
	int colorWarning;

	// LISTENERS
	private View.OnClickListener helpButtonClickListener = null;

	// RECYCLER VIEW LIST

	private RecyclerView rv = null;
	MainActivity.IPPanelUpdater ipPanelUpdater = null;


	// REPORTER AND RECEIVERS
	private WifiConnectionReporter wifireporter = null;
	private SyncStatsBroadcastReceiver syncStatsBrReceiver = null;


	// ADAPPTER

	private RVAdapter rvAdapter = null;


	// OUR MESSAGES
	private Person msgNoWifi;
	private Person msgNotWritable;
	private Person msgNoService;
	private Person msgFreeVersion;
	private Person msgPaidVersion;
	private Person msgReadyToSync;
	private Person msgSyncPath;

	private List<Person> messagesIssues = new ArrayList<>();

	/**
	 * Reused list handed to the adapter on every refresh; it is cleared and refilled each time.
	 */
	private List<Person> messagesCombined = new ArrayList<>();



	/**
	 * Resolves the three colors once and builds the messages that never change; the sync path
	 * message is built in init because it needs the settings.
	 */
	private void buildMessages(Context c) {

		colorNormal  = ContextCompat.getColor(c, R.color.colorPrimary);
		colorWarning = ContextCompat.getColor(c, R.color.colorWarning);
		colorError   = ContextCompat.getColor(c, R.color.colorAccent);


		msgNoWifi = new Person("Connect Wifi",
				"Please connect Wifi to sync iTunes",
				R.drawable.ic_signal_wifi_off_black_24dp,
				colorError,
				"Click to Enable Wifi", HELP_BUTTONS.ENABLE_WIFI);

		msgNotWritable = new Person("Sync location is not writable",
				"It may happen if you removed your sdcard or denied any permissions to this app ?",
				R.drawable.ic_warning_black_24dp,
				colorError,
				"Change Sync Location", HELP_BUTTONS.WRITE_PRROTECTED);

		msgNoService = new Person("Enable Synctunes Service",
				"Service needs to run to sync iTunes. Open Settings below and enable it",
				R.drawable.ic_warning_black_24dp,
				colorError,
				"open Settings", HELP_BUTTONS.OPEN_APP_PREFS);


		msgFreeVersion = new Person("Remove Free version",
				"Please remove the free version you are already running the paid version",
				R.drawable.ic_info_black_24dp,
				colorWarning,
				"open app manager",HELP_BUTTONS.UNINSTALL_APP );

		msgPaidVersion = new Person("Remove this version",
				"You appear to have a paid version installed but you are running this free version. Please remove it",
				R.drawable.ic_info_black_24dp,
				colorWarning,
				"open app manager",HELP_BUTTONS.UNINSTALL_APP );

		msgReadyToSync =  new Person("Ready to Sync iTunes",
				"Please open synctunes desktop from computer to continue",
				R.drawable.ic_laptop_black_24dp,
				colorNormal,
				"Get Synctunes Desktop", HELP_BUTTONS.DESKTOP_APP_LINK );
	}

	public void init() {

		// BASIC RECYCLER VIEW SETTINGS

		rvAdapter = new RVAdapter(new ArrayList<Person>());
		rvAdapter.setButtonPressListener(this);
		rv.setAdapter(rvAdapter);


		// READ CURRENT SSID, IP AND INITIATE STATE
		if(wificonnected = Utils.isWifiConnected(c)) {
			currentIP = Utils.getWifiIp(c);
			WifiInfo wi = Utils.getWifiInfo(c);
			if (null != wi) {
				currentSSID = wi.getSSID();
			}
		}
		Settings settings = new Settings(c);
		String sdpath = Utils.whereIsExternalPath(settings.getSdPath());
		syncPath = settings.getSyncPath();
		// The inline assignment sets the flag, and setServiceState also sets the port shown in the
		// panel.
		setServiceState(servicerunning = Utils.isServiceRunning(c));
		synclocationwritable = Utils.isSyncLocationWritable(settings);

		// Figure out free paid packages
		if(Utils.getAppType(c).trim().equals("paid")) {
			freepackageinstalled = Utils.freePackagesInstalled(c);
		}

		if(Utils.getAppType(c).trim().equals("free")) {
			paidpackageinstalled = Utils.paidPackagesInstalled(c);
		}

		msgSyncPath = new Person("Sync to",
				String.format("%s", sdpath),
				R.drawable.ic_sd_storage_black_24dp,
				colorNormal,
				"Full Location", HELP_BUTTONS.SHOW_SYNC_LOCATION);


		// Draws the initial state before the listeners start; from here on callbacks drive all
		// updates.
		refresh();

		// REGISTERING LISTENERS
		// WIFI LISTENER

		wifireporter = new WifiConnectionReporter(c);
		wifireporter.addListener(this);
		wifireporter.start();

		syncStatsBrReceiver = new SyncStatsBroadcastReceiver(c);
		syncStatsBrReceiver.addListener(this);
		syncStatsBrReceiver.start();

	}

	public void free() {

		// STOP RECEIVER

		if(null != wifireporter) {
			// Stops each source before removing this listener, so no callback arrives into a
			// half-cleared object.
			wifireporter.stop();
			wifireporter.removeListener(this);
			wifireporter = null;
		}

		if(null != syncStatsBrReceiver) {
			syncStatsBrReceiver.stop();
			syncStatsBrReceiver.removeListener(this);
			syncStatsBrReceiver = null;
		}
		rv.setAdapter(null);
		rv = null;
		rvAdapter.free();
		c = null;
		messagesIssues.clear();
		messagesIssues = null;
		messagesCombined.clear();
		messagesCombined = null;
		helpButtonClickListener = null;
		ipPanelUpdater = null;
		wifireporter = null;
		rvAdapter = null;

	}

	private void refreshIPPanel() {
		ipPanelUpdater.updateIP(currentIP);
		ipPanelUpdater.updatePort(currentPort);
		ipPanelUpdater.updateSSID(currentSSID);
	}

	/**
	 * Chooses messages by priority. Example: Wifi on, service running, location writable, free
	 * build with paid installed gives ReadyToSync, SyncPath, count, PaidVersion. A non-writable
	 * location shows only NotWritable and hides install warnings. No Wifi and no service gives
	 * NoWifi, NoService, then install warnings.
	 */
	private void refreshRecycleView() {
		String msg;
		msg = String.format("%d Audio %d Video (In curr location)", audiocount, videocount);


		// Rebuilt on each refresh because the counts change between broadcasts.
		Person messageMusicCount =  new Person("Sync Count",msg,
				R.drawable.ic_music_note_black_24dp,
				colorNormal,
				"Play Music",HELP_BUTTONS.PLAY_MUSIC);

		// ALL THE THINGS WHICH CAN GO WRONG

		messagesIssues.clear();

		// Add free version installed warning and the paid version installed warning

		List<Person> installActionsNeeded = new ArrayList<>();

		// Collected separately so each branch of the tree can append them or leave them out.
		if(freepackageinstalled) installActionsNeeded.add(msgFreeVersion);
		if(paidpackageinstalled) installActionsNeeded.add(msgPaidVersion);

		messagesCombined.clear();

		// If wifi is connected

		if(wificonnected) {

			// Does session service exist ?
			if(servicerunning) {

				// Is storage location writable
				if(synclocationwritable) {

					messagesCombined.add(msgReadyToSync);
					messagesCombined.add(msgSyncPath);
					messagesCombined.add(messageMusicCount);
					messagesCombined.addAll(installActionsNeeded);


				}
				else {
					messagesCombined.add(msgNotWritable);
				}
			}

			else {
				messagesCombined.add(msgNoService);
			}
		}
		else {
			// If service is running but wifi is not present

			if(servicerunning) {

				// Is storage location writable
				if(synclocationwritable) {

					// Actions
					messagesCombined.add(msgNoWifi);
					messagesCombined.add(msgSyncPath);
					messagesCombined.add(messageMusicCount);
					messagesCombined.addAll(installActionsNeeded);


				}
				else {
					messagesCombined.add(msgNotWritable);
				}
			}
			else {

				messagesCombined.add(msgNoWifi);
				messagesCombined.add(msgNoService);
				// Issues
				messagesCombined.addAll(installActionsNeeded);


			}
		}

		// The whole list may change between refreshes, so the adapter is notified of a full data
		// change rather than single items.
		rvAdapter.updateList(messagesCombined);
		rvAdapter.notifyDataSetChanged();

	}

	private void refresh() {
		refreshIPPanel();
		refreshRecycleView();

	}


	//----------------------- service state related stuff --------------------------

	private void setServiceState(boolean running) {
		// Reads the port from settings only while running, so a stopped service always shows the
		// placeholder.
		servicerunning = running;
		Settings settings = new Settings(c);

		if(servicerunning) {currentPort = Integer.toString(settings.port());}
		else currentPort = PORT_UNKNOWN;
	}

	//---------------------- SyncStatsReceiverInterface implmentation

	@Override
	public void syncStats(int audiocount, int videocount, int playlistcount) {
		this.audiocount = audiocount;
		this.videocount = videocount;
		this.playlistcount = playlistcount;
		// Each stats broadcast refreshes both the panel and the list, even if the counts are
		// unchanged.
		refresh();
	}

	//----------------------- wifiListener interface implmentation -----------------

	@Override
	public void wifiConnected(String ip, String ssid) {
		// Acts only on a change of state; a second connect report while already connected is
		// ignored, including a different IP or SSID.
		if(!wificonnected) {
			wificonnected = true;
			currentIP=ip;
			currentSSID = ssid;
			refresh();
		}
	}


	@Override
	public void wifiDisconnected() {
		// Resets IP and SSID to placeholders and redraws only when the state actually flips to
		// disconnected.
		if(wificonnected) {
			wificonnected = false;
			currentIP=IP_UNKNOWN;
			currentSSID = SSID_UNKNOWN;
			refresh();
		}
	}


	//-------------------------- listen to service change state ------------------------
	@Override
	public void onSyncEvent(SyncEvent event) {
		// Each case refreshes only on a real change of the running flag; FAILSTART and STOPPED
		// both mark the service down and reset the port, and other statuses fall through
		// untouched.
		switch (event.getStatus()) {
			case READY: {
				if(!servicerunning) {
					setServiceState(true);
					refresh();
				}
				break;
			}
			case FAILSTART: {
					if(servicerunning) {
					setServiceState(false);
					refresh();}
				break;
			}
				case STOPPED: {
					if(servicerunning) {
						setServiceState(false);
						refresh();}
					break;
			}
		}
	}
	//--------------------------- Button Clicks On Items ------------------------------

	@Override
	public void onClick(View v) {
		// Item buttons are the only expected callers; any other view type throws a
		// RuntimeException instead of being forwarded.
		if(!(v instanceof Button)) throw new RuntimeException("Only buttons should call back...");

		helpButtonClickListener.onClick(v);

	}

}
