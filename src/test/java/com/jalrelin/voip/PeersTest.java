package com.jalrelin.voip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrelin.voip.ui.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class PeersTest {

    /** Peers holds listeners weakly, so the test keeps its own. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PeerListener listener = new PeerListener() {
        @Override
        public void peerFound(Peer peer) {
            events.add("found " + peer.getName());
        }
        @Override
        public void peerLost(Peer peer) {
            events.add("lost " + peer.getName());
        }
        @Override
        public void peerMessage(Peer peer, String message) {
        }
        @Override
        public void peerCallStatusChanged(Peer peer, Peer.CallState oldCallState) {
        }
    };

    @Test
    void listsAPeerThatConnectsAndDropsItWhenItGoes() throws Exception {
        AppConfig.setTcpPort(TestSupport.freePort());
        AppConfig.setScanLocalNetwork(false);
        AppConfig.setIpsToScan(null);
        Peers.addListener(listener);
        Peers.start();

        // This machine's own address is never taken for a peer, so the peer connects from another
        try (Socket bob = connectFrom("127.0.0.2")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(bob.getInputStream(), StandardCharsets.UTF_8));
            assertTrue(in.readLine().startsWith("!HELO "));
            new PrintWriter(bob.getOutputStream(), true).println("!HELO Bob\u00074321\u0007false");

            TestSupport.waitFor("Bob to be found", () -> events.contains("found Bob"));
            assertEquals("Bob", Peers.getCurrentPeers().get(0).getName());
            assertEquals("127.0.0.2", Peers.getCurrentPeers().get(0).getIp());

            // A second connection from a known peer's address is closed at once
            try (Socket again = connectFrom("127.0.0.2")) {
                assertNull(new BufferedReader(new InputStreamReader(again.getInputStream())).readLine());
            }
            assertEquals(1, Peers.getCurrentPeers().size());
        }

        TestSupport.waitFor("Bob to be lost", () -> events.contains("lost Bob"));
        assertTrue(Peers.getCurrentPeers().isEmpty());
        assertEquals(List.of("found Bob", "lost Bob"), events);
    }

    private static Socket connectFrom(String address) throws Exception {
        for (int attempt = 0; ; attempt++) {
            Socket socket = new Socket();
            try {
                socket.bind(new InetSocketAddress(address, 0));
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), AppConfig.getTcpPort()));
                return socket;
            } catch (IOException e) {
                socket.close();
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
