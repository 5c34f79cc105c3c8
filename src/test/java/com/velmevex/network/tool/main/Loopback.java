package com.velmevex.network.tool.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.velmevex.network.tool.R;
import com.velmevex.network.tool.network.VendorLookup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The Wi-Fi network given to Robolectric: 127.0.0.10/28 on this machine's loopback, gateway
 * 127.0.0.1, so a scan probes 127.0.0.1 to 127.0.0.14 and nothing else.
 */
public class Loopback {

	static int dhcpAddress(String ip) throws Exception {
		return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/**
	 * Gives the app the loopback Wi-Fi network and turns the TCP probe on for port, then starts
	 * ActivityDiscovery.
	 */
	public static ActivityDiscovery start(int port) throws Exception {
		return start(port, "255.255.255.240");
	}

	/**
	 * The same on 127.0.0.10 with another netmask.
	 */
	public static ActivityDiscovery start(int port, String netmask) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = dhcpAddress("127.0.0.10");
		dhcp.gateway = dhcpAddress("127.0.0.1");
		dhcp.netmask = dhcpAddress(netmask);
		dhcp.dns1 = dhcp.gateway;
		dhcp.serverAddress = dhcp.gateway;
		dhcp.leaseDuration = 3600;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("discovery_method", "2")
				.putBoolean("local_scan", true).putString("ports", String.valueOf(port)).commit();
		// Static fields outlive a single test in the same JVM, so this is reset for each start.
		ActivityDiscovery.adShownFlag = false;
		// arp() swaps this static path for a temporary file; it is set back to the system table so
		// an earlier test's file is not read.
		VendorLookup.arpTable = "/proc/net/arp";
		return Robolectric.buildActivity(ActivityDiscovery.class).setup().get();
	}

	/**
	 * Points the scan at an ARP table that gives each address (127.0.0.n) the MAC of its pair.
	 */
	public static void arp(String... ipAndMac) throws Exception {
		File table = File.createTempFile("arp", ".txt");
		table.deleteOnExit();
		// The header and columns follow the /proc/net/arp layout, with columns separated by
		// spaces.
		StringBuilder text = new StringBuilder("IP address       HW type     Flags       HW address            Mask     Device\n");
		// Arguments come in IP, MAC pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ipAndMac.length; i += 2) {
			text.append(ipAndMac[i]).append("  0x1  0x2  ").append(ipAndMac[i + 1]).append("  *  wlan0\n");
		}
		Files.write(table.toPath(), text.toString().getBytes());
		VendorLookup.arpTable = table.getPath();
	}

	/**
	 * A TCP listener on a loopback address, for the TCP probe to find.
	 */
	public static ServerSocket listen(String ip, int port) throws Exception {
		// Port 0 picks a free port; 50 is the backlog.
		return new ServerSocket(port, 50, InetAddress.getByName(ip));
	}

	/**
	 * Presses Discover and runs the main looper until the scan has ended.
	 */
	public static void scan(ActivityDiscovery activity) throws Exception {
		Button discover = activity.findViewById(R.id.btn_discover);
		discover.performClick();
		String label = activity.getString(R.string.btn_discover);
		// This stops when the button shows the Discover label again. Otherwise it gives up after
		// 600 rounds of 50 ms (about 30 s) and does not fail.
		for (int i = 0; i < 600 && !label.contentEquals(discover.getText()); i++) {
			Thread.sleep(50);
			// Robolectric's main looper runs posted tasks only when idled, so background results
			// reach the views here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static ListView list(ActivityDiscovery activity) {
		return activity.findViewById(R.id.list);
	}

	/**
	 * Runs the main looper for a while, so that background tasks can post their results.
	 */
	public static void idleFor(long millis) throws Exception {
		// This polls in 50 ms steps, so it can run up to one step past millis.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
