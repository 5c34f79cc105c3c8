package com.velmevex.network.tool.network;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.velmevex.network.tool.utils.DatabaseOpener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * MAC addresses from the kernel's ARP table and vendor names from nic_ref.db.
 */
public class VendorLookup {

	private static final String NO_MAC = "00:00:00:00:00:00";

	/**
	 * The kernel's ARP table: IP address, HW type, Flags, HW address, Mask, Device.
	 */
	public static String arpTable = "/proc/net/arp";

	/**
	 * Returns the MAC that the ARP table holds for ip, or the all-zero MAC when there is none.
	 */
	public static String getMacFromArpCache(String ip) {
		try (BufferedReader reader = new BufferedReader(new FileReader(arpTable))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Columns are split on runs of whitespace.
				String[] cols = line.trim().split("\\s+");
				if (cols.length >= 4 && cols[0].equals(ip)
						&& cols[3].matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
					return cols[3];
				}
			}
		} catch (IOException e) {
			// no ARP table
		}
		return NO_MAC;
	}

	/**
	 * Looks up the vendor of a MAC, with or without colons, by its first six hex digits. Returns
	 * null when the MAC is too short, the vendor is not listed or nic_ref.db cannot be read.
	 */
	public static String lookupVendor(String mac) {
		// A MAC with fewer than six hex digits cannot be looked up.
		if (mac == null || mac.replace(":", "").length() < 6) {
			return null;
		}
		SQLiteDatabase db = null;
		try {
			db = DatabaseOpener.open("nic_ref.db",
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor c = db.rawQuery("select vendorname from nic where macaddr=?",
					new String[] { mac.replace(":", "").substring(0, 6).toUpperCase() });
			String vendor = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return vendor;
		} catch (SQLiteException e) {
			return null;
		} finally {
			// The database is opened and closed on every call.
			if (db != null) db.close();
		}
	}
}
