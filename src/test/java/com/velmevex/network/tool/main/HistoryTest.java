/*
 * Runs two scans in a row through ActivityDiscovery so that the first fills the gateway's history
 * and the second can list missing devices offline. setUp starts four listeners on one port and
 * gives three of them ARP entries, then scans once. row finds a row by address. choose clicks that
 * row and one menu entry. rename types a name and confirms. The checks close listeners or change
 * stored names, rescan, and inspect rows and the counter.
 */
package com.velmevex.network.tool.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevex.network.tool.R;
import com.velmevex.network.tool.network.HostBean;
import com.velmevex.network.tool.utils.DatabaseOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

/**
 * History, offline devices, names and ping, through ActivityDiscovery. The gateway 127.0.0.1,
 * 127.0.0.2, 127.0.0.3 and this device 127.0.0.10 listen; the ARP table gives the first three
 * a MAC, and this device has the placeholder MAC.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private ServerSocket[] listeners = new ServerSocket[4];
	private ActivityDiscovery activity;

	@Before
	public void setUp() throws Exception {
		listeners[0] = Loopback.listen("127.0.0.1", 0);
		int port = listeners[0].getLocalPort();
		listeners[1] = Loopback.listen("127.0.0.2", port);
		listeners[2] = Loopback.listen("127.0.0.3", port);
		// All four listeners share the first one's port.
		listeners[3] = Loopback.listen("127.0.0.10", port);
		activity = Loopback.start(port);
		Loopback.arp("127.0.0.1", "00:d0:ef:00:00:01", "127.0.0.2", "00:d0:ef:00:00:02",
				"127.0.0.3", "00:d0:ef:00:00:03");
		Loopback.scan(activity);
	}

	@After
	public void tearDown() throws Exception {
		for (ServerSocket listener : listeners) {
			listener.close();
		}
		Loopback.idleFor(1500);
	}

	/**
	 * Returns the first row with that address, or null when the list has none.
	 */
	private HostBean row(String ip) {
		ListView list = Loopback.list(activity);
		for (int i = 0; i < list.getCount(); i++) {
			HostBean h = (HostBean) list.getItemAtPosition(i);
			if (ip.equals(h.ipAddress)) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Selects the device's row and chooses the menu entry.
	 */
	private AlertDialog choose(String ip, int entry) {
		ListView list = Loopback.list(activity);
		for (int i = 0; i < list.getCount(); i++) {
			// Compares by identity with row(ip), so only that device's row is clicked and its menu
			// opens.
			if (list.getItemAtPosition(i) == row(ip)) {
				list.performItemClick(null, i, i);
			}
		}
		// Entry indexes follow showDeviceMenu: 0 Rename, 1 Ping, 2 Forget, which only offline rows
		// have.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void rename(String ip, String name) {
		AlertDialog dialog = choose(ip, 0);
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper so the new name has been stored.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void missingDeviceIsListedOffline() throws Exception {
		// Only .3 has a history entry under the gateway MAC, so only it can come back offline.
		listeners[2].close();
		listeners[3].close();
		Loopback.scan(activity);
		HostBean offline = row("127.0.0.3");
		assertEquals(0, offline.isAlive);
		// Upper case from the store, while the ARP table gave lower case.
		assertEquals("00:D0:EF:00:00:03", offline.hardwareAddress);
		assertTrue(offline.nicVendor.startsWith("IGT\n*** OFFLINE ***\nFirst seen on "));
		// The placeholder MAC of this device is not kept, and no device is listed twice.
		assertNull(row("127.0.0.10"));
		// The "Ads" row, .1 and .2 online, and .3 offline.
		assertEquals(4, Loopback.list(activity).getCount());
		assertEquals("Online: 2 / Total: 3",
				((TextView) activity.findViewById(R.id.info_device_count)).getText().toString());
	}

	@Test
	public void customNameStaysUntilBlank() throws Exception {
		rename("127.0.0.2", "Printer");
		assertTrue(row("127.0.0.2").toString().contains("Name: Printer"));
		// A name row from a file older than its icon column has no icon.
		SQLiteDatabase db = DatabaseOpener.open("nick_save.db", SQLiteDatabase.OPEN_READWRITE);
		// Clears the icon on every stored name; the rescan must still apply the name.
		db.execSQL("update nic set icon = null");
		db.close();
		Loopback.scan(activity);
		assertEquals("Printer", row("127.0.0.2").hostname);
		// A single space trims to blank, which deletes the stored name.
		rename("127.0.0.2", " ");
		Loopback.scan(activity);
		assertNull(row("127.0.0.2").hostname);
	}

	@Test
	public void forgetRemovesTheOfflineDevice() throws Exception {
		listeners[2].close();
		Loopback.scan(activity);
		choose("127.0.0.3", 2);
		assertNull(row("127.0.0.3"));
		// Forget deleted the history entry, so this scan cannot bring the row back.
		Loopback.scan(activity);
		assertNull(row("127.0.0.3"));
	}

	@Test
	public void pingShowsTheOutput() throws Exception {
		choose("127.0.0.2", 1);
		// Polls up to ten seconds of looper time, because the ping runs on a pool thread before
		// its dialog appears.
		for (int i = 0; i < 20 && !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Ping"); i++) {
			Loopback.idleFor(500);
		}
		String output = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(output, output.contains("3 packets transmitted, 3 received"));
	}
}
