package com.velmevex.network.tool.main;

import android.util.Log;

import com.velmevex.network.tool.R;
import com.velmevex.network.tool.network.HostBean;
import com.velmevex.network.tool.network.IpAddress;
import com.velmevex.network.tool.network.RateController;
import com.velmevex.network.tool.network.VendorLookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

public class DiscoveryScanner extends DiscoveryTask {

    /**
     * Gates all verbose logging and stack traces in this class; with false, failures in probes are
     * silently ignored.
     */
    private boolean debug = false;

    private int threadCount;

    private ExecutorService executor;

    /**
     * Synchronized list of IP strings already recorded as found. launch and HostProber read it to
     * skip repeats, and processHost adds to it while holding the list's own lock, so a check and
     * its add cannot interleave there.
     */
    private List<String> scannedHosts;

    /**
     * One instance shared by every probe thread: hostString is pointed at a host and then
     * adaptRate is called, and when adapting is on, its rate becomes the isReachable timeout in
     * milliseconds.
     */
    private RateController rateControl;

    /**
     * Passed to awaitTermination in seconds, so 5000 means the pool is given up to 5000 s before
     * shutdownNow.
     */
    private int terminationTimeout;

    private boolean adaptEnabled;

    private int adaptInterval;

    /**
     * Chooses the probe path: false uses ARP, isReachable and optional ping and needs a MAC to
     * keep a host; true uses TCP connects to ports and keeps hosts without a MAC.
     */
    private boolean localScan;

    private String logTag = "DefaultDiscovery";

    /**
     * Static and shared by every scanner; it must be set through setPorts before a local scan,
     * since the connect loop reads its length.
     */
    public static int ports[];

    /**
     * Static, so once discovery method 1 sets it to true it stays on for later scanners until
     * setUsePing changes it.
     */
    private static boolean usePing = false;

    private HostScan hostScan;

    /**
     * 1 means the next back-and-forth launch goes below the target and 2 means above it. It is a
     * field, so a repeated pass starts from the value the last pass left.
     */
    private int direction;


    /**
     * One prober per address, run on the pool. The first check that succeeds calls processHost and
     * returns; if every check fails, or the activity is gone, it publishes an empty-MAC bean
     * instead.
     */
    private class HostProber implements Runnable {

        private String host;

        HostProber(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            int exitValue;

            // Lets queued probers exit at once after cancel, before any network work.
            if (isCancelled()) {
                return;
            }
            try {
                if (scannedHosts.contains(host)) {
                    return;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
            HostBean bean = new HostBean();
            bean.ipAddress = this.host;

            ActivityDiscovery act = discoveryRef.get();
            if (act != null) {

                // Before the periodic adaptation the controller is aimed at the gateway. With
                // adaptInterval 2, adaptRate runs when hostsDone is 1, 3, 5 and so on.
                rateControl.hostString = act.net.gatewayIp;

                if (adaptEnabled && rateControl.hostString != null
                    && ((hostsDone % adaptInterval) == 1)) {
                    rateControl.adaptRate();
                }
                if (localScan == false) {
                    long arpStart = System.nanoTime();
                    // Check for an ARP cache entry first
                    bean.hardwareAddress = VendorLookup.getMacFromArpCache(host);

                    if (!"00:00:00:00:00:00".equals(bean.hardwareAddress)) { // found in the ARP cache
                        if (debug) {
                            Log.e(logTag, "found using arp #1 " + host);
                        }

                        // Elapsed nanoseconds become whole milliseconds by integer division, so
                        // 2,500,000 ns is stored as 2 ms.
                        bean.responseTime = (int) ((System.nanoTime() - arpStart) / 1000000L);
                        processHost(bean);
                        if (debug) {
                            Log.e(logTag, "found using arp #1 " + host + ", pulish()");
                        }
                        // After a hit, the controller is re-aimed at the host that just answered
                        // and the timeout is adapted to it.
                        if (adaptEnabled) {
                            rateControl.hostString = host;
                            rateControl.adaptRate();
                            if (debug) {
                                Log.e(logTag, "-----------" + host + "------------");
                                Log.e(logTag, rateControl.hostString
                                        + ":mRateControl.adaptRate(); rate="
                                        + currentTimeout());
                                Log.e(logTag, "----------------------------------------");
                            }
                        }
                        return;
                    } else {
                        long reachableStart = System.nanoTime();
                        try {
                            InetAddress h = InetAddress.getByName(this.host);
                            // Waits up to currentTimeout() ms, which is the adapted rate or 500
                            // ms. Lookup or argument errors are caught so the ping fallback can
                            // still run.
                            if (h != null && h.isReachable(currentTimeout())) {
                                bean.responseTime = (int) ((System.nanoTime() - reachableStart) / 1000000L);
                                if (debug) {
                                    Log.v(logTag, "found using isReachable :" + host);
                                }
                                processHost(bean); // sets up alive even if vendor
                                                   // unknown
                                if (adaptEnabled) {
                                    rateControl.hostString = host;
                                    rateControl.adaptRate();
                                    if (debug) {
                                        Log.e(logTag, "-----------" + host
                                                + "------------");
                                        Log.e(logTag, rateControl.hostString
                                                + ":mRateControl.adaptRate(); rate="
                                                + currentTimeout());
                                        Log.e(logTag, "----------------------------------------");
                                    }
                                }
                                return;
                            }
                        } catch (IOException e) {
                            if (debug) {
                                e.printStackTrace();
                            }
                        } catch (IllegalArgumentException e) {
                            if (debug) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Used only when usePing is on, and reached in local scans too, before the port
                // checks.
                if (usePing) {

                    long pingStart = System.nanoTime();
                    Runtime runtime = Runtime.getRuntime();
                    Process proc = null;
                    final String cmd = "ping -A -q -c 1 -w 1 -W 1 ";
                    // -A: adaptive ping
                    // -q: quiet mode
                    // -c 1: packet count=1
                    // -w: timeout in seconds before ping exits regardless of how
                    // many packets have been sent or received
                    // -W: time to wait for a response in seconds
                    try {

                        proc = runtime.exec(cmd + this.host);
                        // waitFor blocks until ping exits; exit code 0 counts as a reply, and an
                        // IO error or interrupt is treated as code 1, meaning no answer.
                        exitValue = proc.waitFor();
                    } catch (IOException e) {
                        if (debug) {
                            e.printStackTrace();
                        }
                        exitValue = 1;
                    } catch (InterruptedException e) {
                        if (debug) {
                            e.printStackTrace();
                        }
                        exitValue = 1;
                    } finally {
                        if (proc != null) {
                            // The process is destroyed in every case so no ping child outlives the
                            // probe.
                            proc.destroy();
                        }
                    }

                    if (exitValue == 0) { // if someone's there and didn't refuse
                                           // connection or timed out.
                        if (debug) {
                            Log.v(logTag, "found using ping #2:" + this.host
                                    + ", exitValue=" + exitValue);
                        }

                        bean.responseTime = (int) ((System.nanoTime() - pingStart) / 1000000L);
                        processHost(bean);
                        if (adaptEnabled) {
                            rateControl.hostString = host;
                            rateControl.adaptRate();
                            if (debug) {
                                Log.e(logTag, "-----------" + host + "------------");
                                Log.e(logTag, rateControl.hostString
                                        + ":mRateControl.adaptRate(); rate="
                                        + currentTimeout());
                                Log.e(logTag, "----------------------------------------");
                            }
                        }
                        return;
                    }
                }

                // Each port gets a fresh socket with a 1000 ms connect timeout, and the first port
                // that connects decides. The time is measured from before the first port, so two
                // failed ports at 1000 ms each and a third that connects in 5 ms give about 2005
                // ms.
                if (localScan == true) {
                    SocketFactory sf;
                    Socket t = null;
                    long connectStart = System.nanoTime();
                    for (int i = 0; i < ports.length; i++) {
                        try {
                            sf = SocketFactory.getDefault();
                            t = sf.createSocket();
                            t.connect(new InetSocketAddress(host, ports[i]), 1000);
                            if (t.isConnected()) {

                                t.close();
                                bean.responseTime = (int) ((System.nanoTime() - connectStart) / 1000000L);
                                processHost(bean);

                                return;
                            }
                        } catch (IOException e) {
                            // port not reachable, try the next one
                        } catch (IllegalArgumentException e) {
                            // invalid address or port, try the next one
                        } finally {
                            // Closes the socket on every iteration, including after a success, so
                            // no connection is left open whichever way the loop ends.
                            try {
                                if (t != null) {
                                    t.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }

            // The empty MAC marks this bean as not found: processHost publishes it without
            // recording the address, so the display can still count the host while a later pass
            // may probe it again.
            HostBean bean2 = new HostBean();
            bean2.ipAddress = this.host;
            bean2.hardwareAddress = "";
            processHost(bean2);
            return;
        }
    }

    /**
     * Runs the system ping with three echo requests, 1 s apart, waiting up to 2 s for each. It
     * reads all of standard output in chunks of up to 4096 characters until end of stream and
     * returns that text, or an empty string if any exception occurs.
     */
    public static String ping(String host) {
        String result = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("/system/bin/ping -i 1 -c 3 -W 2 " + host);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            return output.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Static, so it affects every scanner created after the call as well as running ones.
     */
    public static void setUsePing(boolean usePing) {
        DiscoveryScanner.usePing = usePing;
    }

    /**
     * Copies element by element, so later changes to the caller's array do not alter the ports
     * scanned.
     */
    public static void setPorts(int[] ports) {
        DiscoveryScanner.ports = new int[ports.length];
        for (int i = 0; i < ports.length; i++) {
            DiscoveryScanner.ports[i] = ports[i];
        }

    }

    /**
     * Timeout in milliseconds for isReachable: the controller's current rate once onPreExecute has
     * enabled adapting, or a fixed 500 ms otherwise.
     */
    private int currentTimeout() {
        if (adaptEnabled) {
            return rateControl.rate;
        } else {
            return 500;
        }
    }

    public DiscoveryScanner(ActivityDiscovery discovery,
            int discovery_method, boolean localscan) {
        super(discovery);

        // The extra-pass settings are read from ActivityDiscovery's static fields at construction,
        // so later changes to them do not affect this scanner.
        this.extraEnabled = ActivityDiscovery.adShownFlag;
        this.extraMultiplier = ActivityDiscovery.extraPassCount;
        this.localScan = localscan;
        this.scannedHosts = Collections.synchronizedList(new ArrayList<String>());
        this.rateControl = new RateController();

        this.terminationTimeout = 5000;
        this.threadCount = 24;
        this.adaptInterval = 2; // # of completed hosts between rate adaptations
        this.direction = 2;
        this.scannedHosts.clear();
        this.hostsDone = 0;

        // Method 1 turns on ping and sizes the pool from the prefix length: cidr 24 gives 24 − 16
        // = 8 threads, and cidr 17 gives 1, which is raised to 2. Method 2 keeps the defaults of
        // 24 threads. Any other value sizes the pool like method 1 but leaves ping unchanged.
        switch (discovery_method) {
        case 1: // ping discovery
            usePing = true;
            this.terminationTimeout = 5000;
            this.threadCount = (discovery.net.cidr - 16) >= 2 ? (discovery.net.cidr - 16) : 2;
            break;
        case 2:
            break;
        default:
            this.threadCount = (discovery.net.cidr - 16) >= 2 ? (discovery.net.cidr - 16) : 2;
            this.terminationTimeout = 5000;
           
        }
        
        this.hostScan = new HostScan();
    }


    /**
     * Skips addresses already recorded. The isShutdown check avoids handing work to a pool that
     * has stopped, since execute would reject it.
     */
    private void launch(long ip) {
        String host = IpAddress.longToIp(ip);
        if (!scannedHosts.contains(host) && !executor.isShutdown()) {
            executor.execute(new HostProber(host));
        }
    }


    /**
     * Called from many probe threads at once; only the bookkeeping block is locked, while name
     * lookups and publishing run outside the lock.
     */
    private void processHost(HostBean bean) {
        if (isCancelled()) {
            return;
        }

        synchronized (scannedHosts) {
            // Counted before the duplicate and marker checks, so hostsDone counts every processed
            // probe, not only new hosts; HostProber's adaptation schedule relies on this count.
            hostsDone++;

            if (bean == null || scannedHosts.contains(bean.ipAddress)) {
                return;
            }

            // An empty MAC is the not-found marker: it is published for the display but never
            // added to scannedHosts.
            if (bean.hardwareAddress != null
                    && bean.hardwareAddress.equalsIgnoreCase("")) {
                publishProgress(bean);
                return;
            }
            scannedHosts.add(bean.ipAddress);
        }

        bean.isAlive = 1;

        // setup bean:
        ActivityDiscovery act = discoveryRef != null ? discoveryRef.get() : null;
        if (act != null) {

            try {
                // Any failure in the host-name lookup is ignored and leaves pcName as it was.
                bean.pcName = this.hostScan.gethostname(bean.ipAddress);
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
            
            // get name
            try {
                // Tries the canonical name, then the plain host name, and stores a name only when
                // it differs from the address text; a failed reverse lookup gives the address
                // back, so hostname stays unset.
                String name = InetAddress.getByName(bean.ipAddress)
                        .getCanonicalHostName();
                if (!name.equalsIgnoreCase(bean.ipAddress)) {
                    bean.hostname = name;
                    
                } else {
                    name = InetAddress.getByName(bean.ipAddress).getHostName();
                    if (!name.equalsIgnoreCase(bean.ipAddress)) {
                        bean.hostname = name;
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            if(debug) {Log.i(logTag, "NETBIOS-> " + bean.ipAddress + ":" + bean.pcName);}
            
            // setup type and mac
            if (act.net.gatewayIp.equals(bean.ipAddress)) {
                bean.deviceType = 0;
                act.net.gatewayMac = bean.hardwareAddress;
            }
            // This device's own address gets type 2, and its MAC is read from the interface, since
            // the ARP cache holds no entry for it.
            if (act.net.ip.equals(bean.ipAddress)) { // this device, use its own MAC
                bean.deviceType = 2;
                bean.hardwareAddress = ActivityDiscovery.getMacAddress(act.net.interfaceName);
            }

            if ("00:00:00:00:00:00".equals(bean.hardwareAddress)) {
                bean.hardwareAddress = VendorLookup.getMacFromArpCache(bean.ipAddress);
                if(debug) {Log.e(logTag, "HW:" + bean.hardwareAddress);}
                if ("00:00:00:00:00:00".equals(bean.hardwareAddress)) { // no MAC

                    // For non-local scans a host still lacking a MAC is published only as an
                    // empty-MAC marker. Its address was already added to scannedHosts above, so it
                    // is not probed again.
                    if (localScan == false) { // skip hosts without a MAC
                        if (debug) {Log.e(logTag, "Local scan with no MAC:" + bean.ipAddress);}
                        
                        HostBean b1 = new HostBean();
                        b1.ipAddress = bean.ipAddress;
                        b1.hardwareAddress = ""; // empty MAC marks the bean to be skipped
                                            // while still forcing a scan update
                        publishProgress(b1);
                        return;
                    }
                }
            }
           
            bean.nicVendor = VendorLookup.lookupVendor(bean.hardwareAddress); // vendor from the MAC
            
            try {
                // The type name comes from ActivityDiscovery.deviceTypeNames, indexed by
                // deviceType.
                bean.typeName = ActivityDiscovery.deviceTypeNames[bean.deviceType];
                
            } catch (NumberFormatException e) {
                bean.typeName = act.getApplicationContext().getString(R.string.net_mode_unknown);
            }

            // Times under 1 ms are raised to 1, so a host answered in 0 ms from the ARP cache
            // shows as 1 ms.
            if (bean.responseTime < 1) {
                bean.responseTime = 1;
            }
        }

        
        publishProgress(bean);
    }


    @Override
    protected Void runDiscovery(Void... params) {
        if (discoveryRef == null || this.isCancelled()) {
            ;
        } else {
            // Local scans spin here until targetIp has been set to 1 or more, or the task is
            // cancelled. Non-local scans break out at once.
            do {
                if (localScan == false || this.targetIp >= 1) {
                    break;
                } else if (this.isCancelled()) {
                    return null;
                }
            } while (true);

            scannedHosts.clear();

            ActivityDiscovery act = discoveryRef.get();
            if (act != null) {

                if (debug) {
                    Log.v(logTag,"-------------------------------------------------------------------");
                    Log.v(logTag, "start=" + IpAddress.longToIp(this.startIp)
                            + " (" + this.startIp + "), end="
                            + IpAddress.longToIp(this.endIp) + " ("
                            + this.endIp + "), length=" + this.hostCount);
                    Log.v(logTag,"-------------------------------------------------------------------");
                }

                // A new pool is made for each pass, because a pool that has been shut down accepts
                // no more tasks.
                executor = Executors.newFixedThreadPool(this.threadCount);
                // When targetIp lies outside the range, every address from startIp to endIp is
                // launched in order.
                if (this.targetIp > this.endIp || this.targetIp < startIp) {
                    if (debug) {
                        Log.i(logTag, "Sequencial scanning");
                    }

                    for (long ip = this.startIp; ip <= this.endIp; ip++) {
                        launch(ip);
                    }
                } else {
                    if (debug) {
                        Log.i(logTag, "Back and forth scanning");
                    }
                    // The start address goes first, then launches alternate above and below the
                    // target. With start 1, end 5, target 3 and hostCount 5, the order is 1, 4, 3,
                    // 5, 2.
                    launch(this.startIp);

                    long minus = this.targetIp;
                    long plus = this.targetIp + 1;
                    long size = hostCount - 1;

                    for (int i = 0; i < size; i++) {

                        if (this.isCancelled()) {
                            return null;
                        }

                        // At either edge the direction is forced toward the side that still has
                        // addresses, so the remaining launches continue one way only.
                        if (minus <= this.startIp)
                            direction = 2;
                        else if (plus > this.endIp)
                            direction = 1;

                        if (direction == 1) {
                            launch(minus);
                            minus = minus - 1;
                            direction = 2;
                        } else if (direction == 2) {
                            launch(plus);
                            plus = plus + 1;
                            direction = 1;
                        }

                    }
                }

                // shutdown lets queued probes finish. If they take longer than terminationTimeout
                // seconds, shutdownNow interrupts them.
                executor.shutdown();
                try {
                    if (!executor.awaitTermination(terminationTimeout,
                            TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                        if (debug) {
                            Log.e(logTag, "Shutting down pool");
                        }
                    }
                } catch (Exception e) {
                    // On any failure while waiting, the pool is stopped and the thread's interrupt
                    // flag is set again for callers.
                    Log.e(logTag, String.valueOf(e.getMessage()));
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }

       
        
        // Extra passes run only when ActivityDiscovery.adShownFlag is set at this moment and the
        // scan is not local, repeated extraMultiplier times.
        if (ActivityDiscovery.adShownFlag && !localScan) {
            // scannedHosts is not cleared between passes, so each extra pass relaunches only
            // addresses that have not been recorded yet, such as those published as empty-MAC
            // markers.
            for (int k = 0; k < extraMultiplier; k++) {
               
                if (discoveryRef == null) {
                    continue;
                }

                ActivityDiscovery act2 = discoveryRef.get();
                if (act2 == null) {
                    continue;
                }

                if (debug) {
                    Log.v(logTag,
                            "-------------------------------------------------------------------");
                    Log.v(logTag, "start=" + IpAddress.longToIp(this.startIp)
                            + " (" + this.startIp + "), end="
                            + IpAddress.longToIp(this.endIp) + " ("
                            + this.endIp + "), length=" + this.hostCount);
                    Log.v(logTag,
                            "-------------------------------------------------------------------");
                }

                executor = Executors.newFixedThreadPool(this.threadCount);
                if (this.targetIp > this.endIp || this.targetIp < startIp) {
                    if (debug) {
                        Log.i(logTag,"Sequencial scanning");
                    }

                    for (long ip = this.startIp; ip <= this.endIp; ip++) {
                        launch(ip);
                    }
                } else {
                    if (debug) {
                        Log.i(logTag,"Back and forth scanning");
                    }
                    launch(this.startIp);

                    long minus = this.targetIp;
                    long plus = this.targetIp + 1;
                    long size = hostCount - 1;

                    for (int i = 0; i < size; i++) {

                        if (this.isCancelled()) {
                            return null;
                        }

                        if (minus <= this.startIp)
                            direction = 2;
                        else if (plus > this.endIp)
                            direction = 1;

                        if (direction == 1) {
                            launch(minus);
                            minus = minus - 1;
                            direction = 2;
                        } else if (direction == 2) {
                            launch(plus);
                            plus = plus + 1;
                            direction = 1;
                        }

                    }
                }

                executor.shutdown();

                try {
                    if (!executor.awaitTermination(terminationTimeout,
                            TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                        if (debug) {
                            Log.e(logTag, "Shutting down pool");
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, String.valueOf(e.getMessage()));
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }

        return null;

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (discoveryRef != null && discoveryRef.get() != null) {
            // Adapting starts only when the activity is still alive at start; otherwise
            // currentTimeout stays at 500 ms.
            adaptEnabled = true;
        }

        if (debug) {
            for (int i = 0; i < DiscoveryScanner.ports.length; i++) {
                Log.e(logTag, "onPreExecute()->DPORTS:"
                        + DiscoveryScanner.ports[i]);
            }
        }

    }


    @Override
    protected void onCancelled() {
        if (executor != null) {
            synchronized (executor) {
                // shutdownNow drops queued probers and interrupts running ones, so a cancel stops
                // work already in progress.
                executor.shutdownNow();
            }
        }

        super.onCancelled();
    }

}
