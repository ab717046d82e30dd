/*
 * Seeds AppConfig with known values, builds SettingsDialog on the event thread, and exercises it
 * twice with the same components. The first showing checks that every field shows the saved
 * values, that an invalid port disables Ok, and that Cancel leaves AppConfig unchanged. The second
 * showing edits the fields and presses Ok, then checks that AppConfig holds the new values. The
 * components are looked up once before display, so the test relies on the dialog reusing them
 * across showings. The port fields are taken in component order: TCP first, then UDP.
 */
package com.jalrelin.voip.ui.settings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrelin.voip.TestSupport;
import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.ui.settings.audio.AudioSettingsPanel;
import com.jalrelin.voip.util.Dual;
import com.jalrelin.voip.util.IntegerTextField;
import com.jalrelin.voip.util.LengthLimitedTextField;

import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class SettingsDialogTest {
    /**
     * The recording and playback formats are made to differ (16 kHz 16-bit against 22.05 kHz
     * 8-bit, both mono), so a mix-up between the two devices would fail the matches checks.
     */
    private static final AudioFormat RECORDING = new AudioFormat(16000, 16, 1, true, false);
    private static final AudioFormat PLAYBACK = new AudioFormat(22050, 8, 1, true, false);

    @Test
    void showsSavedValuesOkSavesEveryPanelAndCancelChangesNothing() throws Exception {
        AppConfig.setNickname("Carol");
        AppConfig.setTcpPort(7001);
        AppConfig.setUdpPort(7002);
        AppConfig.setScanLocalNetwork(false);
        AppConfig.setIpsToScan(new String[] {"127.0.0.5", "127.0.0.6"});
        AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), RECORDING));
        AppConfig.setPlaybackDevice(new Dual<>(TestSupport.defaultMixer(), PLAYBACK));
        SettingsDialog dialog = TestSupport.onEdt(() -> new SettingsDialog(null));
        LengthLimitedTextField nickname = TestSupport.find(dialog, LengthLimitedTextField.class).get(0);
        List<IntegerTextField> ports = TestSupport.find(dialog, IntegerTextField.class);
        JTextArea addresses = TestSupport.find(dialog, JTextArea.class).get(0);
        AudioSettingsPanel audio = TestSupport.find(dialog, AudioSettingsPanel.class).get(0);
        JButton ok = TestSupport.button(dialog, JButton.class, "Ok");
        JButton cancel = TestSupport.button(dialog, JButton.class, "Cancel");

        // All Swing calls run in one event-thread block; the lambda returns null so it can serve
        // as a value-returning task.
        TestSupport.onEdt(() -> {
            dialog.display();
            assertEquals("Carol", nickname.getText());
            assertEquals(7001, ports.get(0).getIntValue());
            assertEquals(7002, ports.get(1).getIntValue());
            // The button is found by its exact label, trailing spaces included.
            assertTrue(TestSupport.button(dialog, JRadioButton.class, "Search specific IP addresses    ").isSelected());
            // The saved address array is shown as one tab-separated string in the text area.
            assertEquals("127.0.0.5\t127.0.0.6", addresses.getText());
            assertTrue(audio.getRecordingDevice().getSecond().matches(RECORDING));
            assertTrue(audio.getPlaybackDevice().getSecond().matches(PLAYBACK));
            assertTrue(ok.isEnabled());

            nickname.setText("Dave");
            // Port 0 counts as invalid, which is enough to disable Ok.
            ports.get(1).setText("0");
            assertFalse(ok.isEnabled());
            // Cancel must discard both the "Dave" nickname and the 0 port, so AppConfig still
            // reads Carol and 7002.
            cancel.doClick();
            assertFalse(dialog.isVisible());
            assertEquals("Carol", AppConfig.getNickname());
            assertEquals(7002, AppConfig.getUdpPort());

            dialog.display();
            // Showing the dialog again reloads the fields from AppConfig, so the discarded edit is
            // gone.
            assertEquals("Carol", nickname.getText());
            nickname.setText("Erin");
            ports.get(0).setIntValue(7003);
            addresses.setText("127.0.0.7");
            ok.doClick();
            return null;
        });

        // Checked after the event-thread block has returned, so these assertions see the state
        // that Ok left behind.
        assertFalse(dialog.isVisible());
        assertEquals("Erin", AppConfig.getNickname());
        assertEquals(7003, AppConfig.getTcpPort());
        assertArrayEquals(new String[] {"127.0.0.7"}, AppConfig.getIpsToScan());
        // The audio panel was never touched, so Ok must save the seeded formats back unchanged.
        assertTrue(AppConfig.getRecordingDevice().getSecond().matches(RECORDING));
        assertTrue(AppConfig.getPlaybackDevice().getSecond().matches(PLAYBACK));
    }
}
