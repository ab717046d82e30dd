/*
 * Checks that settings set through AppConfig and saved can be read back by a new Config over the
 * saved file, and that Config falls back to the caller's default when a key is missing or its
 * value can't be parsed. The first test reads the saved file through raw Config keys, so it also
 * pins the key names and text forms that saving writes.
 */
package com.jalrelin.voip.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrelin.voip.TestSupport;
import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.Config;
import com.jalrelin.voip.util.Dual;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;

class AppConfigTest {

    @Test
    void savedValuesAreReadBackByAFreshConfig() {
        AudioFormat format = new AudioFormat(16000, 16, 2, true, true);
        // The spaces around the name are expected to be gone when the saved value is read back as
        // "Alice".
        AppConfig.setNickname(" Alice ");
        AppConfig.setTcpPort(7101);
        AppConfig.setUdpPort(7102);
        AppConfig.setEncrypted(true);
        AppConfig.setScanLocalNetwork(false);
        AppConfig.setIpsToScan(new String[] {"127.0.0.8", "127.0.0.9"});
        AppConfig.setRecordingDevice(new Dual<>(TestSupport.defaultMixer(), format));
        // A null playback device must leave no "playback" key at all.
        AppConfig.setPlaybackDevice(null);

        AppConfig.save();

        Config saved = Config.getInstance("voip.conf", false);
        assertEquals("Alice", saved.get("nickname"));
        assertEquals(7101, saved.getInt("tcp_port", 0));
        assertEquals(7102, saved.getInt("udp_port", 0));
        assertTrue(saved.getBoolean("encrypt"));
        assertEquals("false", saved.get("scanLocalNet"));
        // The address list is stored as one comma-joined string.
        assertEquals("127.0.0.8,127.0.0.9", saved.get("scanIps"));
        Dual<Mixer.Info, AudioFormat> recording = AudioUtil.decodeAudioDevice(saved.get("recording"));
        // Decoding the saved device must give back the very Mixer.Info instance that the audio
        // system lists, not just an equal one.
        assertSame(TestSupport.defaultMixer(), recording.getFirst());
        assertTrue(recording.getSecond().matches(format));
        assertNull(saved.get("playback"));
    }

    @Test
    void missingOrMalformedValuesFallBackToTheDefaults() {
        Config config = Config.getInstance("no-such-file.conf", false);
        config.set("tcp_port", "ninety");
        // "yes" is not read as true: the assertion below expects false, not the default true.
        config.set("encrypt", "yes");

        assertEquals(9998, config.getInt("tcp_port", 9998));
        assertFalse(config.getBoolean("encrypt", true));
        // scanLocalNet was never set on this config, so the default true comes back.
        assertTrue(config.getBoolean("scanLocalNet", true));
        AppConfig.setIpsToScan(new String[0]);
        assertArrayEquals(new String[0], AppConfig.getIpsToScan());
    }
}
