/*
 * Checks VendorLookup's two steps: reading a host's MAC from an ARP table file, and mapping a MAC
 * to a vendor through the bundled reference database.
 */
package com.velmevex.network.tool.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velmevex.network.tool.main.Loopback;
import com.velmevex.network.tool.utils.AssetUnzipper;
import com.velmevex.network.tool.utils.DatabaseOpener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class VendorLookupTest {

	@Test
	public void macComesFromACompleteArpEntry() throws Exception {
		Loopback.arp("127.0.0.2", "00:d0:ef:12:34:56", "127.0.0.3", "00:00:00:00:00:00");
		try {
			assertEquals("00:d0:ef:12:34:56", VendorLookup.getMacFromArpCache("127.0.0.2"));
			assertEquals("00:00:00:00:00:00", VendorLookup.getMacFromArpCache("127.0.0.3"));
			// An address absent from the table yields the same string as an entry listing all
			// zeros.
			assertEquals("00:00:00:00:00:00", VendorLookup.getMacFromArpCache("127.0.0.20"));
		} finally {
			// arpTable is static and shared, so the default path is restored for later tests.
			VendorLookup.arpTable = "/proc/net/arp";
		}
	}

	@Test
	public void vendorFromTheFirstSixHexDigits() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The reference is unzipped into the files directory, and DatabaseOpener is pointed there,
		// before any lookup.
		AssetUnzipper.unzipAssets(context, "nic_ref.zip", context.getFilesDir().getPath(), false);
		DatabaseOpener.directory = context.getFilesDir();
		assertEquals("IGT", VendorLookup.lookupVendor("00:d0:ef:12:34:56"));
		// Colons are optional. A MAC that is too short, or one not in the reference, gives null.
		assertEquals("IGT", VendorLookup.lookupVendor("00D0EF123456"));
		assertNull(VendorLookup.lookupVendor("02:00:00:00:00:00"));
		assertNull(VendorLookup.lookupVendor("00:d0"));
	}
}
