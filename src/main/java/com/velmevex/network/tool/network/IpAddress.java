package com.velmevex.network.tool.network;

public class IpAddress {

	/**
	 * 把 long 轉成 a.b.c.d, 最高位元組在前
	 */
	public static String longToIp(long ip) {
		// Only the low 32 bits are used. Example: 3232235786 gives 192.168.1.10.
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
				+ (ip & 0xFF);
	}
}
