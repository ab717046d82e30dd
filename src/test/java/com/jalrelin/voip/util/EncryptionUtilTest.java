/*
 * Encrypts a random packet of the audio buffer size, then checks that the length is kept, the
 * bytes change and decrypting with the same key restores them.
 */
package com.jalrelin.voip.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrelin.voip.SendAudioThread;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class EncryptionUtilTest {

    @Test
    void audioPacketSurvivesEncryption() throws Exception {
        byte[] packet = new byte[SendAudioThread.AUDIOBUFFER_LENGTH];
        // The fixed seed makes the packet content the same on every run.
        new Random(42).nextBytes(packet);

        byte[] encrypted = EncryptionUtil.encryptAES(packet, "TODO");

        // Equal lengths show that encryption adds no bytes to a packet of this size.
        assertEquals(packet.length, encrypted.length);
        assertFalse(Arrays.equals(packet, encrypted));
        assertArrayEquals(packet, EncryptionUtil.decryptAES(encrypted, "TODO"));
    }
}
