package com.jalrelin.voip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrelin.voip.ui.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class PeerTest {

    /** Peers holds listeners weakly, so the test keeps its own. */
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private final PeerListener listener = new PeerListener() {
        @Override
        public void peerFound(Peer peer) {
        }
        @Override
        public void peerLost(Peer peer) {
        }
        @Override
        public void peerMessage(Peer peer, String message) {
            messages.add(peer.getName() + ": " + message);
        }
        @Override
        public void peerCallStatusChanged(Peer peer, Peer.CallState oldCallState) {
        }
    };

    @Test
    void handshakeExchangesNicknameUdpPortAndEncryption() throws Exception {
        AppConfig.setNickname("Alice Smith");
        AppConfig.setUdpPort(4321);
        AppConfig.setEncrypted(true);

        for (Peer peer : TestSupport.connectedPeers()) {
            assertEquals("Alice Smith", peer.getName());
            assertEquals(4321, peer.getUdpPort());
            assertTrue(peer.isEncrypted());
            assertEquals("127.0.0.1", peer.getIp());
        }
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void silentRemoteTimesTheHandshakeOutAndTheConnectionClosed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            assertThrows(SocketTimeoutException.class, () -> new Peer(socket));
            assertTrue(socket.isClosed());
        }
    }

    @Test
    void badHandshakeIsRefusedAndTheConnectionClosed() throws Exception {
        for (String reply : new String[] {"!MESG hello", "!HELO Bob\u000770000\u0007false"}) {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                CompletableFuture<String> remote = CompletableFuture.supplyAsync(() -> {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        String hello = in.readLine();
                        new PrintWriter(socket.getOutputStream(), true).println(reply);
                        return hello + (in.readLine() == null ? " then closed" : " then more");
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                });
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                assertThrows(IllegalStateException.class, () -> new Peer(socket), reply);
                assertTrue(socket.isClosed());
                assertTrue(remote.get(10, TimeUnit.SECONDS).startsWith("!HELO "), reply);
                assertTrue(remote.get().endsWith(" then closed"), reply);
            }
        }
    }

    @Test
    void messageOfSeveralLinesArrivesWhole() throws Exception {
        AppConfig.setNickname("Alice");
        Peers.addListener(listener);
        Peer[] peers = TestSupport.connectedPeers();

        peers[0].sendMessage("first line\nsecond line\rthird line");

        assertEquals("Alice: first line\nsecond line\nthird line", messages.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void disconnectingDoesNotWaitForThePeersNextLine() throws Exception {
        Peer[] peers = TestSupport.connectedPeers();

        assertTimeoutPreemptively(Duration.ofSeconds(5), peers[0]::disconnect);

        TestSupport.waitFor("the other side to see it", () -> !peers[1].isConnected());
    }

    @Test
    void unknownRequestDropsTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Peer> accepted = TestSupport.acceptPeer(server);
            try (Socket remote = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                PrintWriter out = new PrintWriter(remote.getOutputStream(), true);
                out.println("!HELO Bob\u00071234\u0007false");
                Peer peer = accepted.get(10, TimeUnit.SECONDS);
                assertTrue(peer.isConnected());

                out.println("!BOGUS request");

                TestSupport.waitFor("the peer to disconnect", () -> !peer.isConnected());
                assertFalse(peer.isConnected());
            }
        }
    }
}
