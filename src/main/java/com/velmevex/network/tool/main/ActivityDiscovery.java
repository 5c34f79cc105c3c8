/*
 * Reads the Wi-Fi DHCP settings into net once, in onCreate. The discover button then builds a
 * DiscoveryScanner over every host address of that subnet, with the method and ports taken from
 * the shared preferences. addHost takes each found host into the adapter. stopDiscovering closes a
 * scan: it stores the found devices in DeviceStore under the gateway MAC and appends the ones seen
 * before and now missing. The adapter is the single list behind the counter, the device menu and
 * saving and opening scans. discoveryTask being non-null marks a running scan and flips the button
 * between start and stop.
 */
package com.velmevex.network.tool.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmevex.network.tool.R;
import com.velmevex.network.tool.network.HostBean;
import com.velmevex.network.tool.network.IpAddress;
import com.velmevex.network.tool.utils.AssetUnzipper;
import com.velmevex.network.tool.utils.DatabaseOpener;
import com.velmevex.network.tool.utils.DeviceStore;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The launcher activity: the scan screen. It reads the Wi-Fi network, runs DiscoveryScanner over
 * its subnet and lists the hosts, with their history, names and saved scans from DeviceStore.
 */
public class ActivityDiscovery extends Activity {

	private static String logTag = "ActivityDiscovery";

	/**
	 * 1 light theme, any other value dark
	 */
	public static int themeMode = 0;
	/**
	 * No purchase exists that turns ads off.
	 */
	public static boolean adsDisabled = false;
	public static boolean adLoaded = false;
	/**
	 * Set once an ad was shown; later scans then make extra passes.
	 */
	public static boolean adShownFlag = false;
	/**
	 * How many extra passes a scan makes once an ad was shown.
	 */
	public static int extraPassCount = 2;
	/**
	 * By HostBean.deviceType: 0 gateway, 1 other, 2 this device
	 */
	public static String[] deviceTypeNames = { "Gateway", "Device", "This device" };

	/**
	 * Marks a device whose MAC is unknown; stopDiscovering keeps such devices out of the history,
	 * because all of them would share this one key.
	 */
	private static final String NO_MAC = "00:00:00:00:00:00";
	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_SAVE = 1;
	private static final int MENU_SAVED_SCANS = 2;
	private static final int MENU_SETTINGS = 3;

	/**
	 * One saved scan, as DeviceStore.loadRecordHeaders reads it.
	 */
	public static class HistoryBean {
		/**
		 * Save time in milliseconds; showSavedScans passes it as the key when a record is opened
		 * or deleted.
		 */
		public long time;
		public int type;
		public String ssid;
		public String localIp;
		public int cidr;
		public String externalTarget;
		public String externalIp;
		public String dns1;
		public String dns2;
		public String netmask;
		public String dhcpIp;
		public int dhcpLease;
		public int onlineDevice;
		public int offlineDevice;

		@Override
		public String toString() {
			// Gives three lines, e.g. the date and time, then the SSID, then "Online: 5 / Offline:
			// 2"; the saved-scans dialog shows records through it.
			return DateFormat.getDateTimeInstance().format(new Date(time)) + "\n" + ssid
					+ "\nOnline: " + onlineDevice + " / Offline: " + offlineDevice;
		}
	}

	/**
	 * The Wi-Fi network, from DhcpInfo and WifiInfo. ip stays null without a Wi-Fi address.
	 */
	public static class NetInfo {
		/**
		 * Set only by readNetwork; null here is what isDiscoveryEnabled and startDiscovering test
		 * for.
		 */
		public String ip;
		/**
		 * Count of set bits in the netmask, e.g. 24 for 255.255.255.0.
		 */
		public int cidr;
		public String gatewayIp;
		/**
		 * Filled by the scan when it finds the gateway; the history is kept per gateway MAC.
		 */
		public String gatewayMac;
		public String interfaceName = "wlan0";
		public int type = ConnectivityManager.TYPE_WIFI;
		public String ssid;
		public String dns1;
		public String dns2;
		public String netmask;
		public String dhcpIp;
		public int dhcpLease;
	}

	/**
	 * Filled by readNetwork, which runs only in onCreate, so later scans reuse these values.
	 */
	public NetInfo net = new NetInfo();
	/**
	 * Set when a scan has finished.
	 */
	public boolean scanFinished = false;
	/**
	 * Hosts found alive by the current scan
	 */
	public int discoveredCount = 0;

	/**
	 * Raw DhcpInfo kept for startDiscovering, which takes the scan range from its address and
	 * mask; it is non-null whenever net.ip is set.
	 */
	private DhcpInfo dhcp;
	private DeviceStore store;
	/**
	 * The one list of rows: scan results, offline history entries and the "Ads" row all live here,
	 * and the counters, menus and saved scans read from it.
	 */
	private ArrayAdapter<HostBean> adapter;
	/**
	 * Non-null while a scan runs; the button's click handler reads it to choose between stop and
	 * start.
	 */
	private DiscoveryTask discoveryTask;
	private Button discoverButton;

	/**
	 * Only an intent carrying show_when_loaded true sets the two flags; any other intent leaves
	 * them as they are.
	 */
	private BroadcastReceiver adsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("show_when_loaded", false)) {
				adLoaded = true;
				adShownFlag = true;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
		// With false, defaults are written only the first time, so the discovery_method, ports and
		// local_scan values that startDiscovering reads already exist.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// Must come before any DatabaseOpener.open, which builds database paths from this
		// directory.
		DatabaseOpener.directory = getFilesDir();
		try {
			// Unpacks nic_ref.zip into the files directory where DatabaseOpener looks; a failure
			// is only logged, and VendorLookup then turns an unreadable nic_ref.db into a null
			// vendor.
			AssetUnzipper.unzipAssets(this, "nic_ref.zip", getFilesDir().getPath(), false);
		} catch (IOException e) {
			Log.e(logTag, "nic_ref.zip: " + e);
		}
		store = new DeviceStore(false);
		// Must run before any scan, since startDiscovering reads net.ip and dhcp.
		readNetwork();

		adapter = new ArrayAdapter<HostBean>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDeviceMenu(adapter.getItem(position));
			}
		});

		discoverButton = findViewById(R.id.btn_discover);
		discoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running scan is cancelled with interruption and the button is reset right
				// here; otherwise a new scan starts.
				if (discoveryTask != null) {
					discoveryTask.cancel(true);
					discoveryTask = null;
					discoverButton.setText(R.string.btn_discover);
				} else {
					startDiscovering();
				}
			}
		});

		// Paired with the unregister in onDestroy; only local broadcasts with this action reach
		// adsReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(adsReceiver,
				new IntentFilter("com.velmevex.network.tool.ActivityDiscovery"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(adsReceiver);
		if (discoveryTask != null) {
			discoveryTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * DhcpInfo holds IPv4 addresses with the first byte lowest.
	 */
	private static long toLong(int dhcpAddress) {
		return Integer.reverseBytes(dhcpAddress) & 0xFFFFFFFFL;
	}

	private static String toIp(int dhcpAddress) {
		return IpAddress.longToIp(toLong(dhcpAddress));
	}

	/**
	 * If there is no DhcpInfo or its address is 0, net is left as it is, so net.ip stays null and
	 * discovery stays off.
	 */
	private void readNetwork() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		dhcp = wifi.getDhcpInfo();
		if (dhcp == null || dhcp.ipAddress == 0) {
			return;
		}
		net.ip = toIp(dhcp.ipAddress);
		net.gatewayIp = toIp(dhcp.gateway);
		net.netmask = toIp(dhcp.netmask);
		// bitCount ignores byte order, so DhcpInfo's reversed mask still gives 24 for
		// 255.255.255.0.
		net.cidr = Integer.bitCount(dhcp.netmask);
		net.dns1 = toIp(dhcp.dns1);
		net.dns2 = toIp(dhcp.dns2);
		net.dhcpIp = toIp(dhcp.serverAddress);
		net.dhcpLease = dhcp.leaseDuration;
		WifiInfo info = wifi.getConnectionInfo();
		if (info != null) {
			net.ssid = info.getSSID();
		}
	}

	/**
	 * The interface's MAC, or Android's placeholder 02:00:00:00:00:00 when it cannot be read.
	 */
	public static String getMacAddress(String interfaceName) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(interfaceName);
			byte[] mac = ni != null ? ni.getHardwareAddress() : null;
			// %02x prints a negative byte such as (byte) 0xD0 as d0; another length, a missing
			// interface or a SocketException falls through to the placeholder.
			if (mac != null && mac.length == 6) {
				return String.format("%02x:%02x:%02x:%02x:%02x:%02x", mac[0], mac[1], mac[2],
						mac[3], mac[4], mac[5]);
			}
		} catch (SocketException e) {
			Log.e(logTag, "getMacAddress: " + e);
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * Scans from the first to the last host of the Wi-Fi subnet, with the settings as they are now.
	 */
	private void startDiscovering() {
		if (net.ip == null) {
			Toast.makeText(this, "No Wi-Fi address", Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Preference values are strings; 1 selects ping, and the value also goes to the scanner.
		int method = Integer.parseInt(prefs.getString("discovery_method", "0"));
		// Example: " 22, 80,abc" keeps 22 and 80 and drops abc; an empty setting gives one blank
		// entry and so zero ports.
		String[] entries = prefs.getString("ports", "").split(",");
		int[] ports = new int[entries.length];
		int count = 0;
		for (String entry : entries) {
			if (entry.trim().matches("\\d{1,5}")) {
				ports[count++] = Integer.parseInt(entry.trim());
			}
		}
		DiscoveryScanner.setPorts(Arrays.copyOf(ports, count));
		DiscoveryScanner.setUsePing(method == 1);

		// The previous scan's rows, counter and finished flag are reset before the new scan adds
		// hosts.
		adapter.clear();
		discoveredCount = 0;
		scanFinished = false;
		// dhcp is non-null here because net.ip was set only after readNetwork checked it.
		long ip = toLong(dhcp.ipAddress);
		long mask = toLong(dhcp.netmask);
		DiscoveryScanner scanner = new DiscoveryScanner(this, method, prefs.getBoolean("local_scan", false));
		scanner.setScanRange(ip, (ip & mask) + 1, (ip | ~mask & 0xFFFFFFFFL) - 1);
		scanner.showStartUi(this);
		discoverButton.setText(R.string.btn_stop);
		// Set before execute so a click during the scan reaches this task.
		discoveryTask = scanner;
		scanner.execute();
	}

	/**
	 * Called when a scan ends: saves the found devices in the gateway's history and lists the
	 * ones seen before and missing now as offline.
	 */
	public void stopDiscovering(int message) {
		// Cleared first so the button starts a new scan from here on.
		discoveryTask = null;
		discoverButton.setText(R.string.btn_discover);
		// Without the gateway's MAC there is no history key: nothing is saved, no offline rows are
		// added and the counter is not redrawn, but the toast still shows.
		if (net.gatewayMac != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				HostBean h = adapter.getItem(i);
				// A device without a MAC cannot be told apart from the others.
				if (!NO_MAC.equals(h.hardwareAddress)) {
					store.saveHistoryDevice(h, net.gatewayMac);
				}
			}
			// Never displayed (resource 0); it only holds what loadOfflineDevices reads.
			ArrayAdapter<HostBean> history = new ArrayAdapter<HostBean>(this, 0);
			store.loadOfflineDevices(this, net.gatewayMac, history);
			// isListed ignores case because the stored MACs can be upper case while the scan's
			// MACs are lower case.
			for (int i = 0; i < history.getCount(); i++) {
				// loadOfflineDevices has read their custom names already.
				if (!isListed(history.getItem(i).hardwareAddress)) {
					adapter.add(history.getItem(i));
				}
			}
			// A null host only sorts and redraws, which also shows the offline rows added above.
			addHost(null, true);
			showDeviceCount();
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Linear scan of the list, so stopDiscovering costs list size times history size.
	 */
	private boolean isListed(String mac) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (mac.equalsIgnoreCase(adapter.getItem(i).hardwareAddress)) {
				return true;
			}
		}
		return false;
	}

	private void showDeviceCount() {
		// The HTML string takes the online count and the total, each with a theme color, e.g.
		// "Online: 2 / Total: 3".
		int color = getResources().getColor(themeMode == 1 ? R.color.info_ip : R.color.info_ip_dark);
		((TextView) findViewById(R.id.info_device_count)).setText(Html.fromHtml(
				getString(R.string.net_alive_total_device, getOnlineHostCount(), color, getHostCount(), color)));
	}

	/**
	 * Adds a host (null adds none) with its stored name; refresh sorts and redraws the list.
	 */
	public void addHost(HostBean host, boolean refresh) {
		// getCustomName may put a stored name into hostname before the row is added; only alive
		// hosts raise discoveredCount.
		if (host != null) {
			store.getCustomName(host);
			if (host.isAlive == 1) {
				discoveredCount++;
			}
			// Stops a redraw on each add during a burst of hosts; notifyDataSetChanged turns it
			// back on.
			adapter.setNotifyOnChange(false);
			adapter.add(host);
		}
		if (refresh) {
			adapter.sort(new IpAddressComparator());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows in the list, the "Ads" row included.
	 */
	public int getDeviceCount() {
		return adapter.getCount();
	}

	public int getOnlineHostCount() {
		return countHosts(true);
	}

	/**
	 * Devices in the list, online and offline.
	 */
	public int getHostCount() {
		return countHosts(false);
	}

	/**
	 * Skips the "Ads" row; with onlineOnly only isAlive == 1 counts, so offline history rows count
	 * only toward the total.
	 */
	private int countHosts(boolean onlineOnly) {
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			HostBean h = adapter.getItem(i);
			if (!"Ads".equals(h.hardwareAddress) && (!onlineOnly || h.isAlive == 1)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Discovery needs a Wi-Fi address.
	 */
	public boolean isDiscoveryEnabled() {
		return net.ip != null;
	}

	public void setShowAds(boolean show) {
		if (show) {
			// false does nothing here.
			new AdLoadingTask(this).execute(new URL[0]);
		}
	}

	private void showDeviceMenu(final HostBean h) {
		if ("Ads".equals(h.hardwareAddress)) {
			return;
		}
		// Only offline rows get Forget, so index 2 in the handler below is always an offline
		// device.
		String[] items = h.isAlive == 1 ? new String[] { "Rename", "Ping" }
				: new String[] { "Rename", "Ping", "Forget" };
		new AlertDialog.Builder(this).setTitle(h.ipAddress)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							rename(h);
						} else if (which == 1) {
							ping(h);
						} else {
							// Deleting from the gateway's history keeps later scans from listing
							// it offline again.
							store.deleteHistoryDevice(h, net.gatewayMac);
							adapter.remove(h);
							adapter.notifyDataSetChanged();
							showDeviceCount();
						}
					}
				}).show();
	}

	/**
	 * A blank name removes the stored one, and the device shows what the scan finds.
	 */
	private void rename(final HostBean h) {
		final EditText input = new EditText(this);
		input.setText(h.hostname);
		new AlertDialog.Builder(this).setTitle("Rename").setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming makes a name of only spaces count as blank.
						String name = input.getText().toString().trim();
						if (name.length() == 0) {
							store.deleteNic(h.hardwareAddress);
							h.hostname = null;
						} else {
							h.hostname = name;
							store.saveCustomName(h);
						}
						// Rows show hostname through toString, so a redraw is enough.
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void ping(final HostBean h) {
		// Run on the thread pool so the ping does not queue behind tasks started with plain
		// execute, which share the serial executor.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... hosts) {
				return DiscoveryScanner.ping(hosts[0]);
			}

			@Override
			protected void onPostExecute(String output) {
				new AlertDialog.Builder(ActivityDiscovery.this).setTitle("Ping " + h.ipAddress)
						.setMessage(output).setPositiveButton(android.R.string.ok, null).show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, h.ipAddress);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, "Save scan");
		menu.add(0, MENU_SAVED_SCANS, 0, "Saved scans");
		menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE:
				// The current time becomes the record's key, and the current rows are saved with
				// the network data and gateway MAC.
				boolean saved = store.saveRecord(this, adapter, System.currentTimeMillis(), net.type, net.ssid, net.ip,
						net.cidr, null, null, net.dns1, net.dns2, net.netmask, net.dhcpIp,
						net.dhcpLease, net.gatewayMac);
				Toast.makeText(this, saved ? "Scan saved" : "Scan not saved", Toast.LENGTH_SHORT).show();
				return true;
			case MENU_SAVED_SCANS:
				showSavedScans();
				return true;
			case MENU_SETTINGS:
				startActivity(new Intent(this, ActivityPrefs.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The saved scans, newest first; each one can be opened into the list or deleted.
	 */
	private void showSavedScans() {
		final ArrayAdapter<HistoryBean> records = new ArrayAdapter<HistoryBean>(this,
				android.R.layout.simple_list_item_1);
		store.loadRecordHeaders(this, records);
		new AlertDialog.Builder(this).setTitle("Saved scans")
				.setAdapter(records, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final HistoryBean record = records.getItem(which);
						new AlertDialog.Builder(ActivityDiscovery.this).setTitle(record.toString())
								.setItems(new String[] { "Open", "Delete" }, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											// Clearing first replaces the list rather than merging
											// the saved devices into it; addHost then sorts and
											// redraws.
											adapter.clear();
											store.loadFoundDevices(ActivityDiscovery.this, null, record.time, adapter);
											addHost(null, true);
											showDeviceCount();
										} else {
											// Only deletes; the record list is rebuilt the next
											// time the dialog opens.
											store.deleteRecord(record.time);
										}
									}
								}).show();
					}
				}).show();
	}
}
