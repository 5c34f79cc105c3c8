/*
 * Drives a whole save, reopen and delete cycle of a scan through the discovery screen's menu under
 * Robolectric, with two real TCP listeners on loopback addresses as the hosts found. Menu item 1
 * saves the finished scan and menu item 2 lists saved scans. Each listed scan opens a second
 * dialog whose item 0 loads it into the host list and whose item 1 deletes it. The database is
 * then read directly to show that deleting also removes the stored host rows.
 */
package com.velmevex.network.tool.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.widget.ListView;

import com.velmevex.network.tool.network.HostBean;
import com.velmevex.network.tool.utils.DatabaseOpener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SavedScansTest {

	private static AlertDialog savedScans(ActivityDiscovery activity) {
		// The dialog is fetched as the latest one Robolectric recorded, so this must run right
		// after the click, before any other dialog shows.
		shadowOf(activity).clickMenuItem(2);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void saveOpenAndDeleteAScan() throws Exception {
		try (ServerSocket first = Loopback.listen("127.0.0.2", 0);
				ServerSocket second = Loopback.listen("127.0.0.3", first.getLocalPort())) {
			ActivityDiscovery activity = Loopback.start(first.getLocalPort());
			Loopback.arp("127.0.0.2", "00:d0:ef:00:00:02");
			Loopback.scan(activity);
			shadowOf(activity).clickMenuItem(1);
			assertEquals("Scan saved", ShadowToast.getTextOfLatestToast());

			AlertDialog list = savedScans(activity);
			assertEquals(1, list.getListView().getCount());
			// Both listeners count as online, and neither host as offline.
			assertTrue(list.getListView().getItemAtPosition(0).toString().endsWith("Online: 2 / Offline: 0"));
			shadowOf(list).clickOnItem(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

			ListView hosts = Loopback.list(activity);
			assertEquals(2, hosts.getCount());
			HostBean host = (HostBean) hosts.getItemAtPosition(0);
			assertEquals("127.0.0.2", host.ipAddress);
			assertEquals("00:d0:ef:00:00:02", host.hardwareAddress);
			assertEquals("IGT", host.nicVendor);
			assertEquals("127.0.0.3", ((HostBean) hosts.getItemAtPosition(1)).ipAddress);

			shadowOf(savedScans(activity)).clickOnItem(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			assertEquals(0, savedScans(activity).getListView().getCount());
			// Opening the database read-only shows that the detail rows are gone, not just hidden
			// from the list.
			SQLiteDatabase db = DatabaseOpener.open("nick_save.db", SQLiteDatabase.OPEN_READONLY);
			assertEquals(0, DatabaseUtils.queryNumEntries(db, "record_detail"));
			db.close();
			// Lets background tasks post what is left before the sockets close.
			Loopback.idleFor(1500);
		}
	}
}
