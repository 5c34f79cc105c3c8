package com.velmevex.network.tool.network;

/**
 * One device of a scan, a saved scan or the history. Lists show it through toString.
 */
public class HostBean {

	public String ipAddress = null;
	/**
	 * "00:00:00:00:00:00" means the MAC is not known.
	 */
	public String hardwareAddress = "00:00:00:00:00:00";
	/**
	 * 1 means online; only 1 is counted as online.
	 */
	public int isAlive = 0;
	/**
	 * 回應時間 (ms)
	 */
	public int responseTime = 0;
	/**
	 * NetBIOS name
	 */
	public String pcName = null;
	/**
	 * DNS name, or the custom name the user gave
	 */
	public String hostname = null;
	public String nicVendor = null;
	/**
	 * 0 gateway, 1 other, 2 this device
	 */
	public int deviceType = 1;
	public String typeName = null;
	public String firstSeen = null;
	public String lastSeen = null;
	public int icon = 0;
	public int ip_cut = 0;
	public int recv_ttl = 0;

	@Override
	public String toString() {
		// The "Ads" row is not a device; its whole text is carried in nicVendor.
		if ("Ads".equals(hardwareAddress)) {
			return nicVendor;
		}
		return ipAddress + "  " + (typeName != null ? typeName : "")
				+ "\nMAC: " + hardwareAddress
				+ "\nVendor: " + (nicVendor != null ? nicVendor : "")
				+ "\nName: " + (hostname != null ? hostname : "")
				+ "\nNetBIOS: " + (pcName != null ? pcName : "")
				+ "\nResponse: " + responseTime + " ms";
	}
}
