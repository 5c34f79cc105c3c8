/*
 * Runs whole scans through ActivityDiscovery on the Loopback network, with two TCP listeners on
 * one shared port. setUp starts the listeners and the activity, then scans once before each check.
 * The checks cover the sorted list and counter, the progress bar on a wider mask, and the ads
 * dialog after the scan. tearDown closes the listeners and idles the looper so the ads task of
 * that scan finishes first.
 */
package com.velmevex.network.tool.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmevex.network.tool.R;
import com.velmevex.network.tool.network.HostBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/**
 * The scan and the ads at its end, through ActivityDiscovery on 127.0.0.10/28 with TCP listeners
 * on 127.0.0.2 and 127.0.0.3.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	private ServerSocket first;
	private ServerSocket second;
	private ActivityDiscovery activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the second listener reuses it, so one probe
		// port covers both hosts.
		first = Loopback.listen("127.0.0.2", 0);
		second = Loopback.listen("127.0.0.3", first.getLocalPort());
		activity = Loopback.start(first.getLocalPort());
		Loopback.scan(activity);
	}

	@After
	public void tearDown() throws Exception {
		first.close();
		second.close();
		// The ads task of the scan ends within this test.
		Loopback.idleFor(1500);
	}

	@Test
	public void scanListsTheListenersInAddressOrder() {
		ListView list = Loopback.list(activity);
		// The two listeners plus the "Ads" row.
		assertEquals(3, list.getCount());
		// The "Ads" row, 0.0.0.0, sorts first.
		assertEquals("Ads", ((HostBean) list.getItemAtPosition(0)).hardwareAddress);
		HostBean host = (HostBean) list.getItemAtPosition(1);
		assertEquals("127.0.0.2", host.ipAddress);
		assertEquals(1, host.isAlive);
		assertEquals("Device", host.typeName);
		assertTrue(host.responseTime >= 1);
		assertEquals("127.0.0.3", ((HostBean) list.getItemAtPosition(2)).ipAddress);
		assertEquals("Online: 2 / Total: 2",
				((TextView) activity.findViewById(R.id.info_device_count)).getText().toString());
		assertEquals(activity.getString(R.string.app_name), activity.getTitle());
	}

	@Test
	public void everyProbeOfAWideNetworkAdvancesTheProgress() throws Exception {
		// 127.0.0.10/22: about a thousand probes end on the pool threads at once.
		ActivityDiscovery wide = Loopback.start(first.getLocalPort(), "255.255.252.0");
		Loopback.scan(wide);
		ProgressBar progress = wide.findViewById(R.id.scanProgressBar);
		assertEquals(1022, progress.getMax());
		assertEquals(1022, progress.getProgress());
	}

	@Test
	public void adsShownAfterTheWait() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		// Two seconds of looper time must close the ads dialog on its own and set adShownFlag.
		Loopback.idleFor(2000);
		assertFalse(dialog.isShowing());
		assertTrue(ActivityDiscovery.adShownFlag);
	}

	@Test
	public void adsCancelHoldsTheBroadcastBack() throws Exception {
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Pressing the ads dialog's positive button must leave adShownFlag false.
		dialog.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
		Loopback.idleFor(2000);
		assertFalse(ActivityDiscovery.adShownFlag);
	}
}
