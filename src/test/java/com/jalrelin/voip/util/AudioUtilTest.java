package com.jalrelin.voip.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class AudioUtilTest {

    @Test
    void unknownDevicesAndMalformedFormatsDecodeToNull() {
        String format = AudioUtil.encodeAudioFormat(new AudioFormat(8000, 8, 1, true, false));
        assertNull(AudioUtil.decodeAudioDevice("in\u0007No such mixer\u0007Nobody\u0007" + format));
        assertNull(AudioUtil.decodeAudioDevice("in\u0007" + format));
        assertNull(AudioUtil.decodeAudioFormat(format.substring(0, format.lastIndexOf('\u0007'))));
        assertNull(AudioUtil.decodeAudioFormat(format.replace("8000", "fast")));
    }

    @Test
    void filterKeepsFormatsThatMatchOrLeaveAPropertyUnspecified() {
        int any = AudioSystem.NOT_SPECIFIED;
        AudioFormat anyChannels = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, any, any, any, false);
        AudioFormat mono16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, 1, 2, any, false);
        AudioFormat stereo16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 2, 4, 44100, false);
        AudioFormat mono8 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 8, 1, 1, 8000, false);
        List<AudioFormat> formats = new ArrayList<>(List.of(anyChannels, mono16, stereo16, mono8));

        AudioUtil.filterFormats(formats, 1, 16, 8000);

        assertEquals(List.of(anyChannels, mono16), formats);
    }
}
