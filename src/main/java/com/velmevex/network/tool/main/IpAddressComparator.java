/*
 * Orders HostBeans by IPv4 address in ascending numeric order, with hosts whose isAlive is 0
 * pushed later. Each dotted address is turned into one number, a fixed offset is added for dead
 * hosts, and the two numbers are compared.
 */
package com.velmevex.network.tool.main;

import android.util.Log;

import com.velmevex.network.tool.network.HostBean;

import java.util.Comparator;

public class IpAddressComparator implements Comparator<Object> {

    private String tag = "HostBeanSorter";

    private boolean debug = false;

    @Override
    public int compare(Object p1, Object p2) {
        return compareHosts((HostBean)p1, (HostBean)p2);
    }

    public int compareHosts(HostBean host1, HostBean host2) {

        String[] octets1 = null;
        String[] octets2 = null;
        long num1 = 0;
        long num2 = 0;

        octets1 = String.valueOf(host1.ipAddress).split("\\.");
        octets2 = String.valueOf(host2.ipAddress).split("\\.");
        long[] octetWeights = { 16777216, 65536, 256, 1 };

        // A null or empty address leaves its number at 0, which sorts it first among live hosts.
        // The split of the text "null" is never parsed.
        if (host1.ipAddress != null && !"".equals(host1.ipAddress)) {
            for (int j = 0; j < octets1.length; j++) {
                num1 = num1 + (Integer.parseInt(octets1[j]) * octetWeights[j]);
            }
        }

        if (host2.ipAddress != null && !"".equals(host2.ipAddress)) {
            for (int j = 0; j < octets2.length; j++) {
                num2 = num2 + (Integer.parseInt(octets2[j]) * octetWeights[j]);
            }
        }

        if (debug) {
            Log.w(tag, "====================================");
            Log.w(tag, "host1:" + host1.ipAddress + ", " + num1 + ", " +
                "len:" + octets1.length);
            Log.w(tag, "====================================");
            
            Log.w(tag, "====================================");
            Log.w(tag, "host2:" + host2.ipAddress + ", " + num2 + ", " +
                "len:" + octets2.length);
            Log.w(tag, "====================================");
        }
        
        // Adds 1,000,000,000 for a dead host. Addresses in one subnet differ by far less than
        // that, so within it every dead host sorts after every live one.
        if(host1.isAlive == 0 ) {num1+=1000000000;}
        if(host2.isAlive == 0 ) {num2+=1000000000;}
        
        if (num1 > num2)
            return 1;
        else if (num1 < num2)
            return -1;
            else
            return 0;
    }

}
