/*
 * Owns a UDP socket bound to a LAN address, a daemon worker thread started in the constructor, and
 * a concurrent map of recent IPv4 peer candidates keyed by port. addCandidate stamps each address,
 * prunes stale entries and caps the map. close stops everything exactly once. The shared running
 * flag makes addCandidate ignore input after close. The 30-second window is 30,000,000,000 units,
 * so every now value must be in nanoseconds from one consistent clock.
 */
package app.core;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LanIceHelper implements AutoCloseable {
    public final DatagramSocket socket;
    /**
     * Starts true and is flipped to false only by close. After that, later close calls return
     * early and addCandidate ignores its input.
     */
    public final AtomicBoolean running;
    /**
     * Maps an Integer port to a LanCandidate. A new candidate on the same port replaces the old
     * one, whatever its host.
     */
    public final ConcurrentHashMap candidates;
    public Thread worker;

    public LanIceHelper(DatagramSocket socket) {
        this.socket = socket;
        this.running = new AtomicBoolean(true);
        this.candidates = new ConcurrentHashMap();
        // running and candidates are assigned before start, so the worker sees them initialised.
        // worker itself is assigned only after start.
        TaskRunner2 runnable = new TaskRunner2(18, this);
        Thread thread = new Thread(runnable, "demo-browser-lan-ice");
        // As a daemon thread, the worker does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        this.worker = thread;
    }

    /**
     * Binds a UDP socket on the LAN address (any free port) and serves STUN binding requests on it.
     */
    public static LanIceHelper open(String lanAddress) throws java.io.IOException {
        DatagramSocket socket = new DatagramSocket(new java.net.InetSocketAddress(InetAddress.getByName(lanAddress), 0));
        try {
            // Receive times out so the worker rechecks running.
            socket.setSoTimeout(500);
            return new LanIceHelper(socket);
        } catch (Throwable e) {
            socket.close();
            throw e;
        }
    }

    @Override
    public final synchronized void close() {
        // getAndSet makes close idempotent: only the first call closes, interrupts and clears.
        if (!this.running.getAndSet(false)) {
            return;
        }
        // Closing the socket makes a receive that is blocked in the worker fail at once. Any error
        // from close is swallowed so the rest of the cleanup still runs.
        try {
            this.socket.close();
        } catch (Throwable ignored) {
        }
        Thread thread = this.worker;
        if (thread != null) {
            thread.interrupt();
        }
        this.worker = null;
        this.candidates.clear();
        AppLogger.info("BrowserCast", "LAN ICE helper stopped");
    }

    // Drops candidates older than 30 seconds (or stamped in the future).
    public final void evictExpired(long now) {
        ConcurrentHashMap map = this.candidates;
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            int port = ((Number) entry.getKey()).intValue();
            LanCandidate candidate = (LanCandidate) entry.getValue();
            long age = now - candidate.seenAt;
            // Keeps entries with 0 <= age <= 30 s. For example, now = 40e9 and seenAt = 5e9 give
            // an age of 35e9, which is removed.
            if (age >= 0L && age <= 30000000000L) {
                continue;
            }
            // The two-argument remove deletes only while the port still maps to this candidate, so
            // a replacement put in meanwhile survives.
            map.remove(Integer.valueOf(port), candidate);
        }
    }

    public final synchronized void addCandidate(InetAddress address, int port, long now) {
        // Ignored after close, and for ports outside 1..65535.
        if (this.running.get() && 1 <= port && port < 65536) {
            Inet4Address ipv4;
            if (address instanceof Inet4Address) {
                ipv4 = (Inet4Address)address;
            } else {
                ipv4 = null;
            }

            // Addresses that are not IPv4, such as IPv6, are dropped.
            if (ipv4 != null) {
                String host = ipv4.getHostAddress();
                if (host != null) {
                    ConcurrentHashMap cMap = this.candidates;
                    Integer key = port;
                    LanCandidate candidate = new LanCandidate(now, host);
                    cMap.put(key, candidate);

                    // Expiry runs before the size cap, so stale entries go first and only fresh
                    // ones are removed for size.
                    evictExpired(now);
                    // Keep at most 32 candidates, removing the oldest first.
                    while (cMap.size() > 32) {
                        // Each pass scans the whole map for the smallest seenAt and removes that
                        // entry. With 33 entries, one pass brings the map to 32. On a tie, the
                        // entry met first in iteration order is removed.
                        Iterator it = cMap.entrySet().iterator();
                        if (!it.hasNext()) {
                            break;
                        }
                        Object minObj = it.next();
                        Map.Entry entry = (Map.Entry) minObj;
                        long minTs = ((LanCandidate) entry.getValue()).seenAt;
                        while (it.hasNext()) {
                            Object candObj = it.next();
                            Map.Entry candEntry = (Map.Entry) candObj;
                            long ts = ((LanCandidate) candEntry.getValue()).seenAt;
                            if (minTs > ts) {
                                minObj = candObj;
                                entry = candEntry;
                                minTs = ts;
                            }
                        }
                        cMap.remove(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
