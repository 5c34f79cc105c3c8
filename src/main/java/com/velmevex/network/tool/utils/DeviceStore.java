/*
 * Keeps a local SQLite store of scan results in "nick_save.db": custom device names (nic), devices
 * seen per gateway (history), and saved scans as one record_header row plus record_detail rows
 * sharing a time value. The constructor creates the tables and adds late columns. The load methods
 * fill Android ArrayAdapters with HostBean or HistoryBean rows, and the save and delete methods
 * write through DatabaseOpener. Each method keeps its handle in the single db field and closes it
 * through closeDatabase in a finally block, so nested calls such as getCustomName inside the load
 * methods reopen or close that same handle. MAC and gateway keys in nic and history are stored
 * without colons and upper-cased.
 */
package com.velmevex.network.tool.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.velmevex.network.tool.R;
import com.velmevex.network.tool.main.ActivityDiscovery;
import com.velmevex.network.tool.network.HostBean;
import com.velmevex.network.tool.network.VendorLookup;

import java.text.DateFormat;
import java.util.Date;

public class DeviceStore {
	private String TAG = "Save";
	/**
	 * Shared handle reassigned by nearly every method and closed in their finally blocks; methods
	 * that open it themselves replace whatever handle was there.
	 */
	private SQLiteDatabase db;
	/**
	 * Gates every log call and stack trace in the class; it starts false.
	 */
	private boolean debug = false;
	
	//history : mac, ipaddr, firstfound, lastfound, gateway
	private String selectHistoryByMacGW = "select mac,ipaddr,firstfound,lastfound" +
			" from history where mac=? and gateway=?";
	/**
	 * Used by loadOfflineDevices; the gateway argument must already be normalized (colons removed,
	 * upper case) to match stored rows.
	 */
	private String selectHistoryByGW = "select mac,ipaddr,firstfound,lastfound" +
			" from history where gateway=?";
	private String insertHistory = "insert into history (mac,ipaddr,firstfound,lastfound,gateway) values (?,?,?,?,?)";
	/**
	 * The history table has no unique or primary key, so SQLite's REPLACE never finds a
	 * conflicting row and acts as a plain insert; saveHistoryDevice deletes matching rows first
	 * for that reason.
	 */
	private String replaceHistory = "replace into history (mac,ipaddr,firstfound,lastfound,gateway) values (?,?,?,?,?)";
	private String deleteHistoryByMacGW = "delete from history where mac=? and gateway=?";
	private String deleteHistoryByMacGWIP = "delete from history where mac=? and gateway=? and ipaddr=?";
	
	//nic : name, mac, icon, pcname
	private String selectNicByMac = "select name,mac,icon,pcname from nic where mac=?";
	private String insertNic = "insert into nic (name,mac,icon,pcname) values (?,?,?,?)";
	/**
	 * Like replaceHistory, this inserts a new row because nic has no unique key; saveCustomName
	 * deletes the MAC's rows before using it.
	 */
	private String replaceNic = "replace into nic (name,mac,icon,pcname) values (?,?,?,?)";
	private String deleteNicByMac = "delete from nic where mac=?";
	
	//record_header: time, type, ssid, localip, cidr, ext_target, ext_ip, dns1, dns2, netmask, dhcpip, dhcplease, online, offline
	private String selectRecordHeader = "select time,type,ssid,localip,cidr,externaltarget," +
			"externalip,dns1,dns2,netmask,dhcpip,dhcplease,onlinedevice,offlinedevice from " +
			"record_header";
	/**
	 * The fourteen placeholders are bound in saveRecord in this exact column order, and
	 * loadRecordHeaders reads the same order by index 0 to 13.
	 */
	private String insertRecordHeader = "insert into record_header (time," +
			"type,ssid,localip,cidr,externaltarget,externalip,dns1,dns2," +
			"netmask,dhcpip,dhcplease,onlinedevice,offlinedevice) values (?,?,?,?,?,?,?,?," +
			"?,?,?,?,?,?)";
	//record_detail: time, alive, mac, ipaddr, firstfound, lastfound, hostname, responsetime, pcname
	private String selectRecordDetail = "select time,alive,mac,ipaddr,firstfound,lastfound,hostname,responsetime," +
			"pcname from record_detail where time=?";
	private String insertRecordDetail = "insert into record_detail (time,alive,mac," +
			"ipaddr,firstfound,lastfound,hostname,responsetime,pcname) values (?,?," +
			"?,?,?,?,?,?,?)";
	/**
	 * Header and detail rows of one scan share the same time value, so deleteRecord runs this
	 * together with deleteRecordDetail.
	 */
	private String deleteRecordHeader = "delete from record_header where time=?";
	private String deleteRecordDetail = "delete from record_detail where time=?";
	
	
	/**
	 * Opens the store with CREATE_IF_NECESSARY, creates the four tables when absent, and closes it
	 * again. SQLite errors and IllegalStateException are swallowed, so a failed setup only shows
	 * later as empty loads.
	 */
	public DeviceStore(boolean enableDebug){
		try {
			db = DatabaseOpener.open("nick_save.db",
					SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(db!=null && db.isOpen()){
				String sql_table_nic = "CREATE TABLE IF NOT EXISTS nic (mac TEXT, "
						+ "name TEXT, icon TEXT, pcname TEXT)";
				String sql_table_history = "CREATE TABLE IF NOT EXISTS history (mac TEXT, "
						+ "ipaddr TEXT, firstfound TEXT, lastfound TEXT, gateway TEXT)";
				String sql_table_record_header = "CREATE TABLE IF NOT EXISTS record_header (time INTEGER, "
						+ "type INTEGER, ssid TEXT, localip TEXT, cidr INTEGER, externaltarget TEXT, "
						+ "externalip TEXT, dns1 TEXT, dns2 TEXT, netmask TEXT, "
						+ "dhcpip TEXT, dhcplease INTERGER, onlinedevice INTEGER, offlinedevice INTEGER)";
				String sql_table_record_detail = "CREATE TABLE IF NOT EXISTS record_detail (time INTEGER, "
						+ "alive INTEGER, mac TEXT, ipaddr TEXT, firstfound TEXT, lastfound TEXT, "
						+ "hostname TEXT, responsetime INTEGER, pcname TEXT)";
				db.execSQL(sql_table_nic);
				db.execSQL(sql_table_history);
				db.execSQL(sql_table_record_header);
				db.execSQL(sql_table_record_detail);
				// Add columns missing from older tables; errors when they already exist are ignored
				execIgnoringErrors("ALTER TABLE record_detail ADD COLUMN pcname TEXT");
				execIgnoringErrors("ALTER TABLE nic ADD COLUMN pcname TEXT");
				execIgnoringErrors("ALTER TABLE nic ADD COLUMN icon TEXT");
				// closeDatabase in the finally block checks isOpen first, so this earlier close
				// does not lead to a second close.
				db.close();
			}
		} catch (SQLiteException e1) {
			if (debug) e1.printStackTrace();
		} catch (IllegalStateException e) {
			if(debug) e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}
	
	/**
	 * Reopens "nick_save.db" read-only only when db is null or closed, otherwise hands back the
	 * open handle. Any exception from opening is swallowed, leaving db as it was, so callers must
	 * still check for null.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		try {
			if (db == null || !db.isOpen()) {
				db = DatabaseOpener.open(
						"nick_save.db", SQLiteDatabase.OPEN_READONLY
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
		} catch (Exception e) {
		}
		return db;
	}
	
	private void execIgnoringErrors(String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLiteException e) {
			if (debug) e.printStackTrace();
		} catch (IllegalStateException e) {
			if(debug) e.printStackTrace();
		}
	}
	
	/**
	 * Reads the detail rows of the scan saved under time, resolves custom names and vendors, and
	 * appends HostBeans to adapter_list. Returns -1 after a normal run or an IllegalStateException
	 * and 0 after an SQLiteException, so the value does not report how many rows were loaded.
	 */
	public synchronized int loadFoundDevices(Context ctxt, Handler handler, long time, ArrayAdapter<HostBean> adapter_list) {
		SQLiteDatabase vendorDb = null;
		try {
			db = getDatabase();
			vendorDb = DatabaseOpener.open("nic_ref.db",
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (db != null){
				Cursor c = db.rawQuery(selectRecordDetail,
						new String[] { String.valueOf(time) });
				if (debug) Log.e(TAG, "getFoundDevice:" + c.getCount() + " devices");
				if (c.getCount() > 0) {
					// Walking from the last row back with moveToPrevious adds hosts in reverse
					// insertion order.
					c.moveToLast();
					for (int i = 0; i < c.getCount(); i++) {
						HostBean h = new HostBean();
						h.isAlive = c.getInt(1);
						h.hardwareAddress = c.getString(2);
						h.ipAddress = c.getString(3);
						h.firstSeen = c.getString(4);
						h.lastSeen = c.getString(5);
						h.hostname = c.getString(6);
						h.responseTime = c.getInt(7);
						h.pcName = c.getString(8);

						// Overwrites hostname and icon from the nic table when a custom entry
						// exists for this MAC; pcName is only filled when still null.
						this.getCustomName(h);

						if (debug) Log.e(TAG, i + ", RECORD, hostname:" + h.hostname
									+ ", pcname:" + h.pcName+", ip:" + h.ipAddress + ", pcname:" + h.pcName
									+ ", hw:" + h.hardwareAddress);
						
						if(vendorDb!=null && vendorDb.isOpen()){
							// Vendor key is the first six hex digits: "aa:bb:cc:11:22:33" becomes
							// "AABBCC112233" and then "AABBCC". hardwareAddress must be non-null
							// with at least six digits after colons are removed.
							Cursor ca = vendorDb.rawQuery("select vendorname from nic where " +
									"macaddr=?", new String[] { h.hardwareAddress.replace(":", "")
									.substring(0, 6).toUpperCase() });
							if (ca.moveToFirst()) {
								h.nicVendor = ca.getString(0);
							}
							ca.close();
						}
						// Adds do not notify the adapter, so the caller has to call
						// notifyDataSetChanged to refresh the view.
						adapter_list.setNotifyOnChange(false);
						adapter_list.add(h);
						c.moveToPrevious();
					}
				}
				c.close();
			}
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
			return 0;
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return -1;
		} finally{
			if(vendorDb!=null)
				vendorDb.close();
			closeDatabase();
		}
		return -1;
	}
	
	/**
	 * Loads every saved scan header into adapter_list, last stored row first. Same return values
	 * as loadFoundDevices: -1 on success or IllegalStateException, 0 on SQLiteException.
	 */
	public synchronized int loadRecordHeaders(Context ctxt, ArrayAdapter<ActivityDiscovery.HistoryBean> adapter_list) {
		try {
			db = getDatabase();
			if (db != null){
				Cursor c = db.rawQuery(selectRecordHeader,
						null);
				if (debug) Log.e(TAG, "getFoundDevice:" + c.getCount() + " devices");
				if (c.getCount() > 0) {
					c.moveToLast();
					for (int i = 0; i < c.getCount(); i++) {
						ActivityDiscovery.HistoryBean h = new ActivityDiscovery.HistoryBean();
						h.time = c.getLong(0);
						h.type = c.getInt(1);
						h.ssid = c.getString(2);
						h.localIp = c.getString(3);
						h.cidr = c.getInt(4);
						h.externalTarget = c.getString(5);
						h.externalIp = c.getString(6);
						h.dns1 = c.getString(7);
						h.dns2 = c.getString(8);
						h.netmask = c.getString(9);
						h.dhcpIp = c.getString(10);
						h.dhcpLease = c.getInt(11);
						h.onlineDevice = c.getInt(12);
						h.offlineDevice = c.getInt(13);
						
						adapter_list.add(h);
						c.moveToPrevious();
					}
				}
				c.close();
			}
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
			return 0;
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return -1;
		} finally{
			closeDatabase();
		}
		return -1;
	}
	
	/**
	 * Lists devices seen before on gateway gw as offline HostBeans with a vendor and first or last
	 * seen text. Returns the number of history rows found, including rows skipped for a bad MAC,
	 * or 0 on any caught error.
	 */
	public int loadOfflineDevices(Context ctxt, String gw, ArrayAdapter<HostBean> list){
		int rowCount = 0;
		try {
			db = getDatabase();
			if (db != null){
				Cursor c = db.rawQuery(selectHistoryByGW,
						new String[] { gw.replace(":", "").toUpperCase() });
				if (debug) Log.e(TAG, "getFoundDevice:" + c.getCount() + " devices");
				if (c.getCount() > 0) {
					// Counted before filtering, so skipped rows are included in the returned
					// value.
					rowCount = c.getCount();
					c.moveToFirst();
					for (int i = 0; i < c.getCount(); i++) {
						String mac = c.getString(0);
						String ip = c.getString(1);
						String first = c.getString(2);
						String last = c.getString(3);
						
						if (debug)
							Log.e(TAG, "getFoundDevice: " + ", mac:" + mac + ", ip:"
									+ ip + ", first:" + first + ", last:" + last);
						
						// Skips rows whose MAC equals "020000000000" after normalization or has
						// fewer than 12 characters, which the colon formatting below would
						// otherwise cut short.
						if(mac!=null && (mac.equals("02:00:00:00:00:00".replace(":","").toUpperCase()) || mac.length()<12)){
							if(debug) Log.d(TAG, "Skip illegal mac address");
							// Both branches must advance the cursor; the loop counter alone does
							// not move it.
							c.moveToNext();
						}
						else{
							HostBean h = new HostBean();
							// Rebuilds the colon form from the stored key, e.g. "AABBCC112233"
							// becomes "AA:BB:CC:11:22:33".
							h.hardwareAddress = mac.substring(0, 2) + ":" + mac.substring(2, 4) + ":"
									+ mac.substring(4, 6) + ":" + mac.substring(6, 8) + ":"
									+ mac.substring(8, 10) + ":" + mac.substring(10, 12);
							
							h.ipAddress = ip;
							h.firstSeen = first;
							h.lastSeen = last;

							// Shows the vendor from VendorLookup, or the unknown-info string,
							// followed by an offline marker and the stored first and last seen
							// dates on separate lines.
							h.nicVendor = ((VendorLookup.lookupVendor(mac) != null) ? VendorLookup
									.lookupVendor(mac) : ctxt.getString(R.string.info_unknown))
									+ "\n"
									+ "*** OFFLINE ***"
									+ "\n"
									+ "First seen on "
									+ h.firstSeen
									+ "\n" + "Last seen on " + h.lastSeen;
							h.isAlive = 0;

							this.getCustomName(h);

							list.setNotifyOnChange(false);
							list.add(h);

							c.moveToNext();
						}
					}
					if (debug) Log.e(TAG, c.getCount() + " found devices in database.");
				}
				c.close();
			}
			return rowCount;
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
			return 0;
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return 0;
		} catch (NullPointerException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return 0;
		} finally{
			closeDatabase();
		}
	}
	
	/**
	 * Looks up the nic row for the host's normalized MAC and copies its name, icon and, if unset,
	 * pcName into host. Returns the stored name, or null when no row matches or an error is
	 * caught.
	 */
	public synchronized String getCustomName(HostBean host) {
		String name = null;
		try{
			db = getDatabase();
			Cursor c = null;
			if(db!=null){
			c = db.rawQuery(selectNicByMac, new String[] { host.hardwareAddress.replace(":",
					"").toUpperCase() });
			if (c.moveToFirst()) {
				host.hostname = c.getString(0);
				// The icon column is stored as text; a null or non-numeric value reads as 0.
				host.icon = c.getInt(2);
				// A pcName already on the host takes precedence over the stored one.
				if(host.pcName==null){
					host.pcName = c.getString(3);
				}
				name = host.hostname;	// get back name
				if (debug) Log.e(TAG, "count:" + c.getCount() + ", getCustomName, name:"
						+ name + ", mac:"
						+ host.hardwareAddress.replace(":", "").toUpperCase() + ", icon:"
						+ host.icon+", pcname:"+host.pcName);
			}
			c.close();
			}
			else{
				if(debug) Log.e(TAG, "c:"+c.getCount()+", getCustomName, mac:"
						+host.hardwareAddress.replace(":", "").toUpperCase()+", name:null");
			}
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
			return null;
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return null;
		} catch (NullPointerException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return null;
		} finally{
			closeDatabase();
		}
		return name;
	}
	
	/**
	 * Closes db only when it is open, so calling it repeatedly or before any open is harmless.
	 */
	public synchronized void closeDatabase(){
		if(db!=null && db.isOpen()){
			db.close();
		}
	}
	
	/**
	 * Removes one saved scan: its header and all detail rows with the same time, using a
	 * read-write handle.
	 */
	public synchronized void deleteRecord(long time){
		try{
			db = DatabaseOpener.open(
					"nick_save.db", SQLiteDatabase.OPEN_READWRITE
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(db!=null && db.isOpen()){
				db.execSQL(deleteRecordHeader, new String[]{String.valueOf(time)});
				db.execSQL(deleteRecordDetail, new String[]{String.valueOf(time)});
			}
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
		} finally{
			closeDatabase();
		}
	}
	
	/**
	 * Removes history rows for this host that match its normalized MAC, the normalized gateway and
	 * the exact IP address.
	 */
	public void deleteHistoryDevice(HostBean h, String gw){
		// The open runs before the try, so exceptions it throws are not caught by the handlers
		// below.
		db = DatabaseOpener.open(
				"nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try{
			if(db!=null && db.isOpen()){
					db.execSQL(deleteHistoryByMacGWIP,
							new String[] { h.hardwareAddress.replace(":", "").toUpperCase(),
									gw.replace(":", "").toUpperCase(),
									h.ipAddress });
					if (debug) Log.e(TAG, "delHistoryDevice:" + h.hostname + "@" + h.ipAddress
							+ ", mac:" + h.hardwareAddress + ", icon:" + h.icon
							+ ", gateway:" + gw + ", first:" + h.firstSeen
							+ ", last:" + h.lastSeen);
			}
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
		} finally{
			closeDatabase();
		}
	}
	
	/**
	 * Stores one scan: a header with online and offline counts, then a detail row per host.
	 * Returns true once they are written, false when nothing was written or an error occurred.
	 */
	public synchronized boolean saveRecord(Context ctxt, ArrayAdapter<HostBean> adapter_list, long time, int type, String ssid,
			String localip, int cidr, String externalTarget, String externalIp, String dns1, String dns2, String netmask, String dhcpip, int dhcplease, String gw){
		db = DatabaseOpener.open(
				"nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if(debug) Log.e(TAG, "adapter_list.getCount():"+adapter_list.getCount());
		try{
			if(db!=null && db.isOpen() && adapter_list.getCount()>0){
				int onlinedevice = 0;
				int offlinedevice = 0;
				// Counts hosts for the header, skipping null MACs and "Ads" entries; e.g. isAlive
				// values 1, 0 and 2 give one online and two offline, since anything other than 1
				// counts as offline.
				for(int i=0; i<adapter_list.getCount(); i++){
					HostBean h = adapter_list.getItem(i);
					if(h.hardwareAddress==null || h.hardwareAddress.equals("Ads")) continue;
					if(h.isAlive == 1)
						onlinedevice++;
					else offlinedevice++;
				}
				
				// Header is written before the details without a transaction, so a failure in the
				// detail loop leaves the header and earlier detail rows stored while the method
				// returns false.
				db.execSQL(insertRecordHeader, new String[]{String.valueOf(time), String.valueOf(type), ssid,
						localip, String.valueOf(cidr), externalTarget, externalIp, dns1, dns2, netmask,
						dhcpip, String.valueOf(dhcplease), String.valueOf(onlinedevice), String.valueOf(offlinedevice)});
				if (debug) Log.e(TAG, "INSERT RecordHeader-" + time+", type:"+type+", ssid:"+ssid+", localip:"+localip+", cidr:"+cidr
						+", external_target:"+externalTarget+", external_ip:"+externalIp+", dns1:"+dns1+", dns2:"+dns2+", netmask:"+netmask);
				for(int i=0; i<adapter_list.getCount(); i++){
					HostBean h = adapter_list.getItem(i);
					if(h.hardwareAddress==null || h.hardwareAddress.equals("Ads")) continue;
					// Unlike nic and history, the MAC is stored here exactly as held by the host,
					// colons included; a null hostname is stored as an empty string.
					db.execSQL(insertRecordDetail, new String[]{String.valueOf(time), String.valueOf(h.isAlive), h.hardwareAddress, h.ipAddress, h.firstSeen, h.lastSeen,
							(h.hostname!=null ? h.hostname : ""), String.valueOf(h.responseTime),
							h.pcName});
					if (debug) Log.e(TAG, "INSERT RecordDetail-" + i + ":" + h.hostname
							+ "@" + h.hardwareAddress + ", time:" + time + ", alive:"
							+ h.isAlive + ", icon:" + h.icon
							+ ", hostname:" + (h.hostname!=null ? h.hostname : h.pcName ) + ", first:" + DateFormat.getDateTimeInstance().format(new Date())
							+ ", last:"
							+ DateFormat.getDateTimeInstance().format(new Date())+", pcname:"+h.pcName);
				}
				
				return true;
			}
			else return false;
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
			return false;
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return false;
		} finally{
			closeDatabase();
		}
	}
	
	/**
	 * Deletes every nic row for the normalized MAC. Returns true after the delete, false when the
	 * handle is not open or an error is caught.
	 */
	public boolean deleteNic(String mac){
		db = DatabaseOpener.open(
				"nick_save.db", SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		try{
			if(db!=null && db.isOpen()){
					db.execSQL(deleteNicByMac, new String[]{mac.replace(":","").toUpperCase()});
			}
			else return false;
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
			return false;
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
			return false;
		} finally{
			closeDatabase();
		}
		return true;
	}
	
	/**
	 * Stores the host's name, icon and pcName under its normalized MAC, inserting when no row
	 * exists and otherwise deleting and rewriting it. The icon is bound as text, which
	 * getCustomName reads back with getInt.
	 */
	public void saveCustomName(HostBean h){
		db = DatabaseOpener.open(
				"nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		try{
			if(db!=null && db.isOpen()){
				Cursor c = db.rawQuery(selectNicByMac, new String[]{h.hardwareAddress.replace(":","").toUpperCase()});
				if(c.getCount()<1){
					db.execSQL(insertNic, new String[]{h.hostname, h.hardwareAddress.replace(":","").toUpperCase(), String.valueOf(h.icon), h.pcName});
					if(debug) Log.e(TAG, "INSERT CustomName:"+h.hostname+"@"+h.hardwareAddress+", icon:"+h.icon+", pcname:"+h.pcName);
				}
				else{
					// The first delete already removes every matching row; later passes delete
					// nothing.
					for(int i=0; i<c.getCount(); i++)
						db.execSQL(deleteNicByMac, new String[]{h.hardwareAddress.replace(":","").toUpperCase()});
					db.execSQL(replaceNic, new String[]{h.hostname, h.hardwareAddress.replace(":","").toUpperCase(), String.valueOf(h.icon), h.pcName});
					if(debug) Log.e(TAG, "REPLACE CustomName:"+h.hostname+"@"+h.hardwareAddress+", icon:"+h.icon+", pcname:"+h.pcName);
				}
				c.close();
			}
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
		} finally{
			if(db!=null)
				closeDatabase();
		}
	}
	
	/**
	 * Records that host h was seen on gateway gw. A new MAC and gateway pair gets the current time
	 * as both first and last seen; an existing pair is rewritten with the host's own dates.
	 */
	public synchronized void saveHistoryDevice(HostBean h, String gw){
		db = DatabaseOpener.open(
				"nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try{
			if(db!=null && db.isOpen()){
				Cursor c = db.rawQuery(selectHistoryByMacGW, new String[]{h.hardwareAddress.replace(":","").toUpperCase(), gw.replace(":","").toUpperCase()});
				if(c.getCount()<1){
					// Timestamps are locale-formatted date strings, not sortable numbers, so
					// comparisons between them would be textual.
					db.execSQL(insertHistory, new String[]{h.hardwareAddress.replace(":","").toUpperCase(), h.ipAddress,
							DateFormat.getDateTimeInstance().format(new Date()), DateFormat.getDateTimeInstance().format(new Date()),
							gw.replace(":","").toUpperCase()});
					if(debug) Log.e(TAG, "INSERT CustomName:"+h.hostname+"@"+h.hardwareAddress+", icon:"+h.icon+", gateway:"+gw+", first:"+DateFormat.getDateTimeInstance().format(new Date())+", last:"+DateFormat.getDateTimeInstance().format(
							new Date())+", pcname:"+h.pcName);
				}
				else{
					
					if(h.firstSeen==null) h.firstSeen = DateFormat.getDateTimeInstance().format(new Date());
					if(h.lastSeen==null) h.lastSeen = DateFormat.getDateTimeInstance().format(new Date());
					for(int i=0; i<c.getCount(); i++)
						db.execSQL(deleteHistoryByMacGW, new String[]{h.hardwareAddress.replace(":","").toUpperCase(), gw.replace(":","").toUpperCase()});
					// firstSeen comes from the host, not from the deleted row; lastfound becomes
					// now for a live host (isAlive 1) and keeps the host's lastSeen otherwise.
					db.execSQL(replaceHistory, new String[]{h.hardwareAddress.replace(":","").toUpperCase(), h.ipAddress, h.firstSeen, (h.isAlive==1 ? DateFormat.getDateTimeInstance().format(new Date()) : h.lastSeen), gw.replace(":","").toUpperCase()});
					if(debug) Log.e(TAG, "REPLACE CustomName:"+h.hostname+"@"+h.hardwareAddress+", icon:"+h.icon+", gateway:"+gw+", first:"+h.firstSeen+", last:"+h.lastSeen);
				}
				c.close();
			}
		} catch (SQLiteException e) {
			if (debug) Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			if(debug) Log.e(TAG, e.getMessage());
		} finally{
			closeDatabase();
		}
	}


}
