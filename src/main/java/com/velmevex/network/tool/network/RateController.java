package com.velmevex.network.tool.network;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Adapts the probe timeout to the network: adaptRate times one reachability check of hostString
 * and sets rate from that round trip.
 */
public class RateController {

	private static final int RATE_MIN = 100;
	private static final int RATE_MAX = 1000;

	public String hostString = null;
	/**
	 * 探測逾時 (ms)
	 */
	public int rate = 500;

	/**
	 * Twice the measured round trip, kept between RATE_MIN and RATE_MAX; a host that does not
	 * answer within RATE_MAX leaves the rate as it was.
	 */
	public void adaptRate() {
		try {
			// The measured time also includes resolving hostString.
			long start = System.nanoTime();
			if (InetAddress.getByName(hostString).isReachable(RATE_MAX)) {
				int rtt = (int) ((System.nanoTime() - start) / 1000000L);
				// Examples: a 30 ms round trip gives 60, 20 ms gives 100, and 700 ms gives 1000.
				rate = Math.max(RATE_MIN, Math.min(RATE_MAX, 2 * rtt));
			}
		} catch (IOException e) {
			// keep the current rate
		}
	}
}
