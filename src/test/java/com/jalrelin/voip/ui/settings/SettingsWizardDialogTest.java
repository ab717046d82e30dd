/*
 * Simulates a first start: with no voip.conf present, main shows a SettingsWizardDialog. The test
 * steps through its nickname, audio and network pages, checking at each one which inputs keep Next
 * or Finish disabled. Finish must then close the wizard, open the visible Voip2p frame and write
 * every value to voip.conf, which is read back and checked.
 */
package com.jalrelin.voip.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrelin.voip.TestSupport;
import com.jalrelin.voip.ui.Voip2p;
import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.Config;
import com.jalrelin.voip.util.IntegerTextField;
import com.jalrelin.voip.util.LengthLimitedTextField;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class SettingsWizardDialogTest {

    @Test
    void firstStartRunsTheWizardWhichSavesTheSettingsAndOpensTheMainWindow() throws Exception {
        // Removing voip.conf from the working directory is what makes main take the first-start
        // path.
        Files.deleteIfExists(Path.of("voip.conf"));
        Voip2p.main(new String[0]);
        Window wizard = Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof SettingsWizardDialog && w.isVisible()).findFirst().orElseThrow();
        JButton next = TestSupport.button(wizard, JButton.class, "Next");
        JButton finish = TestSupport.button(wizard, JButton.class, "Finish");
        int tcpPort = TestSupport.freePort();

        TestSupport.onEdt(() -> {
            // The first Next only leaves the opening page; the nickname field is on the page after
            // it.
            next.doClick();
            // Step 1: the nickname
            LengthLimitedTextField nickname = TestSupport.find(wizard, LengthLimitedTextField.class).get(0);
            // An underscore makes the nickname invalid, and so does an empty string.
            nickname.setText("Bad_name");
            assertFalse(next.isEnabled());
            nickname.setText("");
            assertFalse(next.isEnabled());
            // The field holds at most 30 characters: setting exactly 30 works, but typing one more
            // character is dropped.
            nickname.setText("x".repeat(30));
            nickname.replaceSelection("y");
            assertEquals("x".repeat(30), nickname.getText());
            // Spaces around and inside the name are accepted; the name is saved trimmed as "Alice
            // 2".
            nickname.setText("  Alice 2 ");
            assertTrue(next.isEnabled());
            next.doClick();
            // Step 2: the audio devices, then step 3: the network
            next.doClick();
            // On the last page, Next is hidden and Finish takes its place.
            assertFalse(next.isVisible());
            List<IntegerTextField> ports = TestSupport.find(wizard, IntegerTextField.class);
            IntegerTextField tcp = ports.get(0);
            tcp.setText("");
            assertFalse(finish.isEnabled());
            // Digits are accepted, but the letter typed next is rejected, so the text stays "8".
            tcp.replaceSelection("8");
            tcp.replaceSelection("a");
            assertEquals("8", tcp.getText());
            // 65536 is one past the largest port number and keeps Finish disabled.
            tcp.setText("65536");
            assertFalse(finish.isEnabled());
            tcp.setIntValue(tcpPort);
            ports.get(1).setIntValue(tcpPort + 1);
            assertTrue(finish.isEnabled());
            // Choosing specific addresses while the list is still empty makes the page invalid.
            TestSupport.button(wizard, JRadioButton.class, "Search specific IP addresses    ").doClick();
            assertFalse(finish.isEnabled());
            JTextArea addresses = TestSupport.find(wizard, JTextArea.class).get(0);
            // The incomplete second address "127.0.0" keeps the whole list invalid.
            addresses.setText("127.0.0.3 127.0.0");
            assertFalse(finish.isEnabled());
            addresses.setText("127.0.0.3\n127.0.0.4");
            assertTrue(finish.isEnabled());
            finish.doClick();
            return null;
        });

        assertFalse(wizard.isVisible());
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof Voip2p && f.isVisible()));
        Config saved = Config.getInstance("voip.conf", false);
        assertEquals("Alice 2", saved.get("nickname"));
        assertEquals(tcpPort, saved.getInt("tcp_port", 0));
        assertEquals(tcpPort + 1, saved.getInt("udp_port", 0));
        assertEquals("false", saved.get("scanLocalNet"));
        // Addresses typed on separate lines are saved joined by commas.
        assertEquals("127.0.0.3,127.0.0.4", saved.get("scanIps"));
        // The audio page was skipped, so the wizard's defaults are saved: 8000 Hz with a one-byte
        // frame, that is, 8-bit mono.
        for (String device : new String[] {"recording", "playback"}) {
            AudioFormat format = AudioUtil.decodeAudioDevice(saved.get(device)).getSecond();
            assertEquals(1, format.getFrameSize(), device);
            assertEquals(8000, format.getSampleRate(), device);
        }
    }
}
