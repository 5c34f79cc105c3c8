package com.velmevex.network.tool.main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks a host for its NetBIOS name with a node status query (NBSTAT) on UDP 137.
 */
public class HostScan {

	/**
	 * NetBIOS name service port
	 */
	int port = 137;

	/**
	 * receive waits at most this many ms for the reply.
	 */
	private int timeout = 500;

	/**
	 * Header (transaction id 0x4E42, one question) and the wildcard name "*" in first-level
	 * encoding, type NBSTAT, class IN.
	 */
	private static final byte[] NBSTAT_QUERY = {
			0x4E, 0x42, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
			0x20, 'C', 'K', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A',
			'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 0,
			0, 0x21, 0, 1 };

	/**
	 * Returns the first unique name with suffix 0x00 (the workstation name) that the host
	 * reports, or null when it does not answer or lists none.
	 */
	public String gethostname(String ip) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(timeout);
			// Connecting the socket means receive accepts datagrams from this host only.
			socket.connect(InetAddress.getByName(ip), port);
			socket.send(new DatagramPacket(NBSTAT_QUERY, NBSTAT_QUERY.length));
			// Any part of a reply beyond 1024 bytes is cut off. The entry loop is bounded by the
			// received length.
			byte[] buf = new byte[1024];
			DatagramPacket reply = new DatagramPacket(buf, buf.length);
			socket.receive(reply);
			return parseNodeStatus(buf, reply.getLength());
		} finally {
			socket.close();
		}
	}

	/**
	 * Reply: 12 byte header, 34 byte name, type, class, TTL and length (10 bytes), the name
	 * count, then 18 bytes a name: 15 name bytes, the suffix and two flag bytes (0x80 = group).
	 */
	private String parseNodeStatus(byte[] buf, int length) {
		// 12 + 34 + 10 = 56: the name count sits at byte 56, and the first entry starts at 57.
		int offset = 12 + 34 + 10;
		// The reply must echo the transaction id and must reach the count byte.
		if (length <= offset || (buf[0] != NBSTAT_QUERY[0] || buf[1] != NBSTAT_QUERY[1])) {
			return null;
		}
		int count = buf[offset] & 0xFF;
		// Entries that do not fit entirely in the reply are skipped. For example, a count of 3
		// with length 57 + 36 reads two entries.
		for (int i = 0; i < count && offset + 1 + 18 * (i + 1) <= length; i++) {
			int entry = offset + 1 + 18 * i;
			if (buf[entry + 15] == 0 && (buf[entry + 16] & 0x80) == 0) {
				// trim drops the spaces that pad the 15 name bytes.
				return new String(buf, entry, 15, java.nio.charset.StandardCharsets.US_ASCII).trim();
			}
		}
		return null;
	}
}
