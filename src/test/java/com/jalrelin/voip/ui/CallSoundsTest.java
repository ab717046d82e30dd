/*
 * Opens the main window and places a loopback call, then counts the clips open on the default
 * mixer: one while the call rings, none once it is answered. Fresh free ports and local scanning
 * turned off keep the window's startup away from sockets already in use.
 */
package com.jalrelin.voip.ui;

import static com.jalrelin.voip.Peer.CallState.CONNECTED;

import com.jalrelin.voip.Peer;
import com.jalrelin.voip.TestSupport;
import com.jalrelin.voip.util.Dual;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.Test;

class CallSoundsTest {

    @Test
    void theMainWindowRingsUntilTheCallIsAnswered() throws Exception {
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AppConfig.setTcpPort(TestSupport.freePort());
        AppConfig.setUdpPort(TestSupport.freePort());
        AppConfig.setScanLocalNetwork(false);
        AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), format));
        AppConfig.setPlaybackDevice(new Dual<>(TestSupport.defaultMixer(), format));
        // Swing components must be made on the event dispatch thread; the window is not referenced
        // again.
        TestSupport.onEdt(Voip2p::new);
        Peer[] call = TestSupport.connectedPeers();

        call[0].dial();
        TestSupport.waitFor("the ring", () -> openClips() == 1);
        call[1].pickup();
        TestSupport.waitFor("the caller to connect", () -> call[0].getCallState() == CONNECTED);
        TestSupport.waitFor("no sound once the call is answered", () -> openClips() == 0);
        // Ends the call so that no call stays active for later tests.
        call[0].hangup();
    }

    /**
     * Only source lines that are clips are counted, so other kinds of line open on the same mixer
     * don't change the result.
     */
    private static long openClips() {
        return Arrays.stream(AudioSystem.getMixer(TestSupport.defaultMixer()).getSourceLines())
                .filter(line -> line instanceof Clip).count();
    }
}
