/*
 * Checks what AudioSettingsPanel picks by default. The chosen formats must be fully specified and
 * must open real lines on their mixers, so the first test depends on the machine's audio devices.
 * A format selection panel reset with no mixer must report no format. An encoded device must
 * decode to the same mixer and an equivalent format.
 */
package com.jalrelin.voip.ui.settings.audio;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.Dual;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.Test;

class AudioSettingsPanelTest {

    @Test
    void chosenFormatsAreFullySpecifiedAndOpenTheirLines() throws Exception {
        AudioSettingsPanel panel = new AudioSettingsPanel();

        Dual<Mixer.Info, AudioFormat> recording = panel.getRecordingDevice();
        // A frame size of NOT_SPECIFIED would leave a wildcard format that a line cannot be opened
        // with.
        assertNotEquals(AudioSystem.NOT_SPECIFIED, recording.getSecond().getFrameSize());
        // try-with-resources closes each opened line, so the playback check does not run with a
        // recording line still open.
        try (TargetDataLine line = AudioSystem.getTargetDataLine(recording.getSecond(), recording.getFirst())) {
            line.open(recording.getSecond());
            assertTrue(line.isOpen());
        }
        Dual<Mixer.Info, AudioFormat> playback = panel.getPlaybackDevice();
        assertNotEquals(AudioSystem.NOT_SPECIFIED, playback.getSecond().getFrameSize());
        try (SourceDataLine line = AudioSystem.getSourceDataLine(playback.getSecond(), playback.getFirst())) {
            line.open(playback.getSecond());
            assertTrue(line.isOpen());
        }
    }

    @Test
    void noMixerGivesNoFormat() {
        AudioFormatSelectionPanel panel = new AudioFormatSelectionPanel();

        // As the settings panel resets it where there is no mixer: the mixer has no lines
        panel.reset(null, null);

        // With no mixer there are no lines to offer, so getFormat returns null instead of some
        // default format.
        assertNull(panel.getFormat());
    }

    @Test
    void encodedDeviceDecodesToTheSameMixerAndFormat() {
        AudioSettingsPanel panel = new AudioSettingsPanel();

        for (boolean input : new boolean[] {true, false}) {
            Dual<Mixer.Info, AudioFormat> device = input ? panel.getRecordingDevice() : panel.getPlaybackDevice();
            // The boolean passed to the encoder marks the device as recording (true) or playback
            // (false).
            Dual<Mixer.Info, AudioFormat> decoded = AudioUtil.decodeAudioDevice(AudioUtil.encodeAudioDevice(device, input));
            // assertSame requires the decoder to return the same Mixer.Info instance the panel
            // holds, not an equal copy.
            assertSame(device.getFirst(), decoded.getFirst());
            // AudioFormat.matches is one-sided and treats unspecified values in its argument as
            // wildcards, so checking both directions requires each property to agree.
            assertTrue(decoded.getSecond().matches(device.getSecond()));
            assertTrue(device.getSecond().matches(decoded.getSecond()));
        }
    }
}
