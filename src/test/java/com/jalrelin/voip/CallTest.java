package com.jalrelin.voip;

import static com.jalrelin.voip.Peer.CallState.BUSY;
import static com.jalrelin.voip.Peer.CallState.CONNECTED;
import static com.jalrelin.voip.Peer.CallState.DIALLING;
import static com.jalrelin.voip.Peer.CallState.INACTIVE;
import static com.jalrelin.voip.Peer.CallState.RINGING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.ui.CallButtons;
import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.Dual;
import com.jalrelin.voip.util.EncryptionUtil;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CallTest {
    private static final AudioFormat SIGNED_8_BIT = new AudioFormat(8000, 8, 1, true, false);
    private static final AudioFormat UNSIGNED_8_BIT = new AudioFormat(8000, 8, 1, false, false);
    private static final AudioFormat SIGNED_16_BIT = new AudioFormat(8000, 16, 1, true, false);
    /** A format that the stand-in device can't record */
    private static final AudioFormat FLOAT_32_BIT = new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 8000, 32, 1, 4, 8000, false);

    private static final List<String> warnings = new CopyOnWriteArrayList<>();
    private static final Handler warningHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                warnings.add(record.getMessage());
            }
        }
        @Override
        public void flush() {
        }
        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void configure() throws Exception {
        AppConfig.setUdpPort(TestSupport.freePort());
        AppConfig.setEncrypted(false);
        // The peers' audio is played at another bit depth, so the receiving side converts it
        AppConfig.setPlaybackDevice(new Dual<>(TestSupport.defaultMixer(), SIGNED_16_BIT));
        Logger.getLogger(ReceiveAudioThread.class.getName()).addHandler(warningHandler);
        Logger.getLogger(SendAudioThread.class.getName()).addHandler(warningHandler);
    }

    @Test
    void dialPickupBusyAndHangup() throws Exception {
        Peer[] call = TestSupport.connectedPeers();
        Peer caller = call[0];
        Peer callee = call[1];

        AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), SIGNED_8_BIT));
        caller.dial();
        assertEquals(DIALLING, caller.getCallState());
        TestSupport.waitFor("ringing", () -> callee.getCallState() == RINGING);
        assertTrue(callee.getAudioFormat().matches(SIGNED_8_BIT));
        assertThrows(IllegalStateException.class, caller::dial);
        assertThrows(IllegalStateException.class, caller::pickup);

        AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), UNSIGNED_8_BIT));
        callee.pickup();
        TestSupport.waitFor("connected", () -> caller.getCallState() == CONNECTED);
        assertEquals(CONNECTED, callee.getCallState());
        assertTrue(caller.getAudioFormat().matches(UNSIGNED_8_BIT));
        assertTrue(CallManager.isCallActive());

        // A third party dialling during the call is told the line is busy
        Peer[] other = TestSupport.connectedPeers();
        other[0].dial();
        TestSupport.waitFor("busy", () -> other[0].getCallState() == BUSY);
        assertEquals(INACTIVE, other[1].getCallState());
        assertTrue(caller.equals(CallManager.getActivePeer()) || callee.equals(CallManager.getActivePeer()));

        // Let audio flow both ways for a moment, then hang up
        Thread.sleep(500);
        assertTimeoutPreemptively(Duration.ofSeconds(10), caller::hangup);
        assertEquals(INACTIVE, caller.getCallState());
        TestSupport.waitFor("the callee to hang up", () -> callee.getCallState() == INACTIVE);
        assertFalse(CallManager.isCallActive());
        assertTrue(warnings.stream().noneMatch(w -> w.startsWith("Failed to")), warnings.toString());
    }

    @Test
    void callButtonsFollowTheCallAfterGarbageCollection() throws Exception {
        AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), SIGNED_8_BIT));
        Peer[] call = TestSupport.connectedPeers();
        CallButtons callerButtons = TestSupport.onEdt(CallButtons::new);
        CallButtons calleeButtons = TestSupport.onEdt(CallButtons::new);
        TestSupport.onEdt(() -> {
            callerButtons.setPeer(call[0]);
            calleeButtons.setPeer(call[1]);
            return null;
        });
        assertEquals("call", shown(callerButtons));

        TestSupport.forceGc();
        call[0].dial();
        TestSupport.waitFor("hang-up while dialling", () -> "hangup".equals(shown(callerButtons)));
        TestSupport.waitFor("accept and reject while ringing", () -> "accept reject".equals(shown(calleeButtons)));

        call[1].pickup();
        TestSupport.waitFor("hang-up while connected", () -> "hangup".equals(shown(calleeButtons)));
        TestSupport.waitFor("the caller to connect", () -> call[0].getCallState() == CONNECTED);
        assertEquals("hangup", shown(callerButtons));

        TestSupport.forceGc();
        call[0].hangup();
        TestSupport.waitFor("call button on both sides",
                () -> "call".equals(shown(callerButtons)) && "call".equals(shown(calleeButtons)));
    }

    @Test
    void requestsFromPeersOutsideTheCallLeaveItAlone() throws Exception {
        AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), SIGNED_8_BIT));
        Peer[] earlier = TestSupport.connectedPeers();
        earlier[0].dial();
        TestSupport.waitFor("the earlier dial to ring", () -> earlier[1].getCallState() == RINGING);
        Peer[] call = TestSupport.connectedPeers();
        call[0].dial();
        TestSupport.waitFor("ringing", () -> call[1].getCallState() == RINGING);
        call[1].pickup();
        TestSupport.waitFor("connected", () -> call[0].getCallState() == CONNECTED);
        Peer active = CallManager.getActivePeer();

        // Declining the earlier dial ends that dial on both sides, and not the call
        earlier[1].hangup();
        TestSupport.waitFor("the earlier caller to be declined", () -> earlier[0].getCallState() == INACTIVE);
        assertSame(active, CallManager.getActivePeer());

        // A peer that was never dialled can't pick up
        try (Remote bob = new Remote()) {
            bob.request("!PICKUP " + AudioUtil.encodeAudioFormat(SIGNED_8_BIT));
            assertEquals(INACTIVE, bob.peer.getCallState());
            assertSame(active, CallManager.getActivePeer());
        }

        call[0].hangup();
        TestSupport.waitFor("the callee to hang up", () -> call[1].getCallState() == INACTIVE);
    }

    @Test
    void audioIsSentEncryptedWithThePasswordAfterACallWhoseRecordingDeviceFailed() throws Exception {
        try (Remote bob = new Remote()) {
            AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), FLOAT_32_BIT));
            bob.request("!DIAL " + AudioUtil.encodeAudioFormat(SIGNED_8_BIT));
            bob.peer.pickup();
            Thread.sleep(500);
            bob.peer.hangup();
            assertTrue(warnings.remove("Failed to open recording device"), warnings.toString());

            AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), SIGNED_8_BIT));
            AppConfig.setEncrypted(true);
            AppConfig.setPassword("our secret");
            bob.request("!DIAL " + AudioUtil.encodeAudioFormat(SIGNED_8_BIT));
            bob.peer.pickup();
            byte[] audio = new byte[SendAudioThread.AUDIOBUFFER_LENGTH];
            bob.udp.setSoTimeout(5000);
            bob.udp.receive(new DatagramPacket(audio, audio.length));
            bob.peer.hangup();

            // The stand-in device leaves the buffer as it was, so each packet is one byte over and over
            byte[] decrypted = EncryptionUtil.decryptAES(audio, "our secret");
            byte[] same = new byte[audio.length];
            Arrays.fill(same, decrypted[0]);
            assertArrayEquals(same, decrypted);
        } finally {
            AppConfig.setEncrypted(false);
        }
    }

    /** A peer at the far end that the test speaks for, with a socket for the audio it is sent. */
    private static final class Remote implements AutoCloseable {
        final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;
        /** This side's peer for the remote */
        final Peer peer;

        Remote() throws Exception {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                CompletableFuture<Peer> accepted = TestSupport.acceptPeer(server);
                socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new PrintWriter(socket.getOutputStream(), true);
                out.println("!HELO Bob\u0007" + udp.getLocalPort() + "\u0007false");
                peer = accepted.get(10, TimeUnit.SECONDS);
            }
        }

        /** Sends the request, and returns once the peer has handled it, as its answer to a ping shows. */
        void request(String request) throws IOException {
            out.println(request);
            out.println("!PING");
            String line;
            while (!"!PONG".equals(line = in.readLine())) {
                assertNotNull(line, "The peer closed the connection");
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
            udp.close();
        }
    }

    /** The visible buttons, in the order accept, reject, call, hang-up. */
    private static String shown(CallButtons buttons) {
        String[] names = {"accept", "reject", "call", "hangup"};
        StringBuilder shown = new StringBuilder();
        Component[] components = buttons.getComponents();
        for (int i = 0; i < names.length; i++) {
            if (components[i].isVisible()) {
                shown.append(shown.length() > 0 ? " " : "").append(names[i]);
            }
        }
        return shown.toString();
    }
}
