/*
 * Keeps the list of connected peers and finds new ones in two ways: an accept thread that takes
 * incoming TCP connections on the configured port, and a search thread that tries to connect out
 * to a set of addresses in parallel after each poll interval. Both ways check, under PEER_LOCK,
 * that the address isn't already in peerIps before building a Peer, whose constructor does the
 * handshake; addPeer then records it and tells the listeners. Peer.disconnect calls removePeer,
 * which drops the address again so a later scan or connection can find it. start must be called to
 * begin both threads, and stop ends them and disconnects every current peer.
 */
package com.jalrelin.voip;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.util.LogUtil;
import com.jalrelin.voip.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that Keeps track of peers and watches for peer changes. Peers can be instances of 
 * <code>Peer</code> that we have connected to or instances of <code>Peer</code> that have 
 * connected to us.
 * 
 */
public final class Peers {
    private static final Logger log = LogUtil.get(Peers.class);

    /**
     * Pause between the end of one scan round and the start of the next, in milliseconds.
     */
    private static final int POLL_INTERVAL = 10000;  // 10 seconds
    /**
     * Connect timeout for each scanned address, in milliseconds; it is also used to work out how
     * long to wait for a whole round.
     */
    private static final int SINGLE_IP_SCAN_TIMEOUT = 1000;

    /**
     * Guards peers and peerIps together, so the check for a known address and the add that follows
     * happen as one step.
     */
    private static final Object PEER_LOCK = new Object();
    /**
     * Addresses that already have a peer, plus the local address, so neither thread connects to
     * itself or to the same address twice.
     */
    private static final Set<String> peerIps = new HashSet<String>();
    private static final List<Peer> peers = new ArrayList<Peer>();
    /**
     * Weak references, so registering doesn't keep a listener alive; cleared entries are pruned in
     * getListeners.
     */
    private static final List<WeakReference<PeerListener>> listeners = new ArrayList<WeakReference<PeerListener>>();

    private static final SearchPeerThread searchThread = new SearchPeerThread();
    private static final AcceptPeerThread acceptThread = new AcceptPeerThread();
    
    /**
     * Volatile so that the accept, search and scan threads see stop's write without a lock.
     */
    private static volatile boolean closed = false;
    
    static {
        String localIp = Util.getIntIp();
        if (localIp == null) {
            log.warning("No network found");
        } else {
            // With the local address listed, an incoming connection from this machine is closed
            // rather than made a peer.
            peerIps.add(localIp);
        }
    }

    private Peers() {
    }
    
    public static void start() {
        acceptThread.start();
        searchThread.start();
    }
    
    public static List<Peer> getCurrentPeers() {
        synchronized (PEER_LOCK) {
            // A copy, so callers can loop over it without the lock while disconnects remove peers
            // from the real list.
            return new ArrayList<Peer>(peers);
        }
    }

    public static void stop() {
        // Set before the interrupts, so the exceptions those cause are taken as shutdown and not
        // logged as warnings.
        closed = true;
        searchThread.interrupt();
        acceptThread.interrupt();
        
        // Loops over a copy because disconnect calls removePeer, which changes peers.
        for (Peer peer : getCurrentPeers()) {
            if (peer.isConnected()) {
                peer.disconnect();
            }
        }
    }
    
    public static void addListener(PeerListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<PeerListener>(listener));
        }
    }

    public static List<PeerListener> getListeners() {
        // The size is only a capacity hint for the result list.
        List<PeerListener> result = new ArrayList<PeerListener>(listeners.size());

        synchronized (listeners) {
            Iterator<WeakReference<PeerListener>> i = listeners.iterator();
            while (i.hasNext()) {
                // get returns null once the listener has been garbage collected; such entries are
                // removed here.
                PeerListener listener = i.next().get();
                if (listener == null) {
                    i.remove();
                } else {
                    result.add(listener);
                }
            }
        }

        // A snapshot, so callers notify listeners without holding the listeners lock.
        return result;
    }
    
    private static void addPeer(Peer peer) {
        synchronized (PEER_LOCK) {
            peers.add(peer);
            peerIps.add(peer.getIp());
            for (PeerListener listener : getListeners()) {
                // Each listener's exception is caught, so one failing listener doesn't stop the
                // others or end the accept or search loop.
                try { listener.peerFound(peer); } catch (Exception e) { log.log(Level.WARNING, "Error in listener", e); }
            }
        }
    }

    static void removePeer(Peer peer) {
        synchronized (PEER_LOCK) {
            // Returns false when the peer was never added (a constructor that fails its handshake
            // still calls disconnect) or was already removed, and then no listener is told.
            if (peers.remove(peer)) {
                peerIps.remove(peer.getIp());
                for (PeerListener listener : getListeners()) {
                    try { listener.peerLost(peer); } catch (Exception e) { log.log(Level.WARNING, "Error in listener", e); }
                }
            }
        }
    }
    
    private static final class AcceptPeerThread extends Thread {
        private ServerSocket serverSocket;
        
        public AcceptPeerThread() {
            setName("AcceptPeers");
        }

        @Override
        public void interrupt() {
            // ServerSocket.accept does not react to a thread interrupt, so the socket is closed
            // here to make accept throw and let the loop see closed.
            super.interrupt();
            Util.safeClose(serverSocket);
            serverSocket = null;
        }
        
        @Override
        public void run() {
            try {
                // Opened inside run; if it fails this thread ends and no incoming peers are taken,
                // while searching goes on.
                serverSocket = new ServerSocket(AppConfig.getTcpPort());
            } catch (IOException e) {
                log.log(Level.WARNING, "Failed to start server", e);
                return;
            }
            
            while (!closed) {
                try {
                    Socket socket = serverSocket.accept();
                    synchronized (PEER_LOCK) {
                        // A known address, including the local one, is closed at once without a
                        // handshake.
                        if (peerIps.contains(socket.getInetAddress().getHostAddress())) {
                            Util.safeClose(socket);
                        } else {
                            // The handshake can block for up to the peer's handshake timeout while
                            // PEER_LOCK is held; a failure throws and is caught below.
                            addPeer(new Peer(socket));
                        }
                    }
                } catch (Exception e) {
                    if (!closed) {
                        log.log(Level.WARNING, "Client connect failed", e);
                    }
                }
            }
        }
    }
    
    private static final class SearchPeerThread extends Thread {
        private static final int MAX_THREADS = 100;
        private ExecutorService es;
        
        public SearchPeerThread() {
            setName("SearchPeers");
        }

        @Override
        public void run() {
            try {
                String localIp = Util.getIntIp();
                // Scanning needs a real network address; loopback alone ends the thread.
                if (localIp == null || "127.0.0.1".equals(localIp)) {
                    log.info("No network found");
                    return;
                }

                while (!closed) {
                    
                    List<String> ipsToScan = new ArrayList<>();
                    
                    if (AppConfig.isScanLocalNetwork()) {
                        
                        String ipPrefix =  localIp.substring(0, localIp.lastIndexOf('.') + 1);
                        for (int i = 1; i <= 255; i++) {
                            String targetIp = ipPrefix + i;
                            if (!targetIp.equals(localIp)) {
                                ipsToScan.add(targetIp);
                            }
                        }
                        
                    } else {
                        ipsToScan.addAll(Arrays.asList(AppConfig.getIpsToScan()));
                    }
                    
                    // Needed for the configured list; the subnet list already left the local
                    // address out.
                    ipsToScan.remove(localIp);
    
                    // Existence of address results from a connection being made to it. Addresses are
                    // scanned in parallel so that timeouts for dead addresses don't add up.
                    es = Executors.newFixedThreadPool(MAX_THREADS);
                    // Integer arithmetic, e.g. 254 addresses give 254 * 1000 / 100 = 2540 ms; the
                    // get calls below still wait for each scan, so this only bounds the
                    // awaitTermination pause.
                    int fullScanTimeout = (ipsToScan.size() * SINGLE_IP_SCAN_TIMEOUT) / MAX_THREADS;
                    List<Future<Socket>> futures = new ArrayList<>();
                    // Submitted from the end of the list and read back from the end of futures, so
                    // results are handled in the list's own order.
                    for (int i = ipsToScan.size() - 1; i >= 0; i--) { 
                        futures.add(scanIp(es, ipsToScan.get(i)));
                    }
                    
                    // Pick up results; the pool's threads end once its scans are done
                    es.shutdown();
                    es.awaitTermination(fullScanTimeout, TimeUnit.MILLISECONDS);
                    for (int i = futures.size() - 1; i >= 0; i--) {
                        Socket socket = null;
                        try { 
                            // Blocks until that connect finishes; a refused or timed-out connect
                            // surfaces as an exception and is ignored.
                            socket = futures.get(i).get(); 
                            if (socket != null) {
                                synchronized (PEER_LOCK) {
                                    // The accept thread may have taken the same address meanwhile,
                                    // so it is checked again under the lock.
                                    if (!peerIps.contains(socket.getInetAddress().getHostAddress())) {
                                        addPeer(new Peer(socket));
                                    } else {
                                        Util.safeClose(socket);
                                    }
                                }
                            }
                        } catch (Exception e) { /* Not interested in problems */ }
                    }
    
                    Thread.sleep(POLL_INTERVAL);
                }
            } catch (InterruptedException e) {
                // stop interrupts after setting closed, so a shutdown logs nothing.
                if (!closed) {
                    log.log(Level.WARNING, "Interrupted", e);
                }
            } finally {
                if (es != null) {
                    // Stops any pool threads still running, however the loop ended.
                    es.shutdownNow();
                    es = null;
                }
            }
        }
        
        @Override
        public void interrupt() {
            // Also stops the current pool; shutdownNow interrupts its workers, so pending connects
            // stop too.
            super.interrupt();
            if (es != null) {
                es.shutdownNow();
                es = null;
            }
        }
        
        private Future<Socket> scanIp(ExecutorService es, final String ip) {
            
            return es.submit(new Callable<Socket>() {
                @Override
                public Socket call() throws Exception {
                    // Scans that start after stop return null without connecting.
                    if (!closed) {
                        Socket socket = new Socket();
                        socket.connect(
                            new InetSocketAddress(ip, AppConfig.getTcpPort()), SINGLE_IP_SCAN_TIMEOUT);
                        // The connected socket goes to the Peer constructor for the handshake.
                        return socket;
                    }
                    return null;
                }
            });
        }
    }
}
