package com.velmevex.network.tool.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velmevex.network.tool.network.HostBean;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the scan rests on: the list order and the NetBIOS reply.
 */
public class ScanRulesTest {

	private static HostBean host(String ip, int alive) {
		HostBean h = new HostBean();
		h.ipAddress = ip;
		h.isAlive = alive;
		return h;
	}

	private static List<String> sorted(HostBean... hosts) {
		List<HostBean> list = new ArrayList<HostBean>(Arrays.asList(hosts));
		Collections.sort(list, new IpAddressComparator());
		List<String> ips = new ArrayList<String>();
		for (HostBean h : list) {
			ips.add(h.ipAddress);
		}
		return ips;
	}

	@Test
	public void hostsSortByNumericAddressWithDeadOnesLast() {
		assertEquals(Arrays.asList("127.0.0.2", "127.0.0.10", "127.0.1.1", "127.0.0.3"),
				sorted(host("127.0.0.3", 0), host("127.0.1.1", 1), host("127.0.0.10", 1), host("127.0.0.2", 1)));
		// The same address compares as equal both ways, and a host with no address sorts as 0.
		assertEquals(0, new IpAddressComparator().compare(host("127.0.0.2", 1), host("127.0.0.2", 1)));
		assertEquals(Arrays.asList(null, "127.0.0.2"), sorted(host("127.0.0.2", 1), host(null, 1)));
	}

	/**
	 * A node status reply with a group name, then the workstation name, then another unique name.
	 */
	private static byte[] nodeStatusReply(byte[] query, String... names) {
		// The 57-byte header is followed by 18 bytes per name, so three names give 57 + 54 = 111
		// bytes. The name count sits at offset 56.
		byte[] reply = new byte[57 + 18 * names.length];
		// The first two bytes are the query's transaction ID, echoed so that the reply matches the
		// query.
		System.arraycopy(query, 0, reply, 0, 2);
		reply[56] = (byte) names.length;
		for (int i = 0; i < names.length; i++) {
			String[] parts = names[i].split("/");
			// Each entry is "name/suffix/flags" in decimal. The name is space-padded to 15 bytes,
			// followed by the suffix byte and then the flags byte.
			byte[] name = String.format("%-15s", parts[0]).getBytes();
			System.arraycopy(name, 0, reply, 57 + 18 * i, 15);
			reply[57 + 18 * i + 15] = (byte) Integer.parseInt(parts[1]);
			reply[57 + 18 * i + 16] = (byte) Integer.parseInt(parts[2]);
		}
		return reply;
	}

	private static String askResponder(final String... names) throws Exception {
		final DatagramSocket responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					DatagramPacket query = new DatagramPacket(new byte[576], 576);
					responder.receive(query);
					byte[] reply = nodeStatusReply(query.getData(), names);
					responder.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		HostScan scan = new HostScan();
		scan.port = responder.getLocalPort();
		try {
			return scan.gethostname("127.0.0.1");
		} finally {
			// Waits up to 2 s for the responder to finish before closing. Closing the socket also
			// ends a receive that is still blocked.
			thread.join(2000);
			responder.close();
		}
	}

	@Test
	public void netbiosNameIsTheFirstUniqueWorkstationName() throws Exception {
		// Flags 0x80 mark a group name; suffix 0x20 is the file server service.
		assertEquals("OFFICE-PC", askResponder("WORKGROUP/0/128", "OFFICE-PC/32/0", "OFFICE-PC/0/0", "OTHER/0/0"));
		// No entry qualifies here, because WORKGROUP has the group flag and OFFICE-PC has suffix
		// 32. In the first call the name therefore comes from the third entry, ahead of OTHER.
		assertNull(askResponder("WORKGROUP/0/128", "OFFICE-PC/32/0"));
	}
}
