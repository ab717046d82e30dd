package com.jalrelin.voip.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Sound-related utility methods.
 */
public final class AudioUtil {
    private static final Logger log = LogUtil.get(AudioUtil.class);
    /**
     * Delimiter used for encoding audio properties into a String.
     */
    private static final char DELIMITER = 7;
    private static final String DELIMITER_STR = String.valueOf(DELIMITER);

    private AudioUtil() {
    }

    /**
     * Gets a Map containing all devices which support recording.
     *
     * @return
     */
    public static Map<Mixer.Info, Line.Info[]> getRecordingDevices() {
        // Obtain information on all the Mixers on this system.
        Map<Mixer.Info, Line.Info[]> recordingMixers = new HashMap<>();
        Line.Info targetDLInfo = new Line.Info(TargetDataLine.class);

        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            // Query each Mixer for Lines it supports.
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            if (mixer.isLineSupported(targetDLInfo)) {
                recordingMixers.put(mixerInfo, mixer.getTargetLineInfo());
            }
        }
        return recordingMixers;
    }

    /**
     * Gets a Map containing all devices which support playback.
     *
     * @return
     */
    public static Map<Mixer.Info, Line.Info[]> getPlaybackDevices() {
        // Obtain information on all the Mixers on this system.
        Map<Mixer.Info, Line.Info[]> playbackMixers = new HashMap<>();
        Line.Info sourceDLInfo = new Line.Info(SourceDataLine.class);

        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            // Query each Mixer for Lines it supports.
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            if (mixer.isLineSupported(sourceDLInfo)) {
                playbackMixers.put(mixerInfo, mixer.getSourceLineInfo());
            }
        }
        return playbackMixers;
    }

    /**
     * Removes any formats from the list for which one or more properties don't
     * match the arguments; properties whose value is -1 are not checked, as are
     * format attributes whose value is -1.
     *
     * @param allFormats
     * @param channels
     * @param bitSize
     * @param sampleRate
     */
    public static void filterFormats(List<AudioFormat> allFormats, int channels, int bitSize, int sampleRate) {
        Iterator<AudioFormat> iterator = allFormats.iterator();
        while (iterator.hasNext()) {
            AudioFormat format = iterator.next();
            if (channels != AudioSystem.NOT_SPECIFIED) {
                int n = format.getChannels();
                if (n != AudioSystem.NOT_SPECIFIED && n != channels) {
                    iterator.remove();
                    continue;
                }
            }
            if (bitSize != AudioSystem.NOT_SPECIFIED) {
                int n = format.getSampleSizeInBits();
                if (n != AudioSystem.NOT_SPECIFIED && n != bitSize) {
                    iterator.remove();
                    continue;
                }
            }
            if (sampleRate != AudioSystem.NOT_SPECIFIED) {
                int n = (int) format.getSampleRate();
                if (n != AudioSystem.NOT_SPECIFIED && n != sampleRate) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Parses a Mixer and an AudioFormat from a string previously encoded using
     * encodeAudioDevice. The format is:
     *
     * isInput<DELIMITER>name<DELIMITER>vendor<DELIMITER>{AudioFormat}
     *
     * Returns null if argument cannot be parsed.
     *
     * @param encoded
     * @return
     */
    public static Dual<Mixer.Info, AudioFormat> decodeAudioDevice(String encoded) {
        try {
            if (encoded == null) {
                return null;
            }

            int index = -1;
            for (int i = 0; i < 3; ++i) {
                index = encoded.indexOf(DELIMITER, index + 1);
            }
            if (index > 0) {
                String[] parts = encoded.substring(0, index).split(DELIMITER_STR);
                AudioFormat format = decodeAudioFormat(encoded.substring(index + 1));
                boolean input = "in".equals(parts[0]);
                String name = parts[1];
                String vendor = parts[2];

                Map<Mixer.Info, Line.Info[]> devices = input ? getRecordingDevices() : getPlaybackDevices();

                for (Map.Entry<Mixer.Info, Line.Info[]> device : devices.entrySet()) {
                    if (name.equals(device.getKey().getName()) && vendor.equals(device.getKey().getVendor())) {
                        return new Dual<>(device.getKey(), format);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Invalid audio setting: " + encoded, e);
        }
        return null;
    }

    /**
     * Creates a String which can be decoded later using decodeAudioDevice.
     *
     * @param device
     * @param inputDevice
     * @return
     */
    public static String encodeAudioDevice(Dual<Mixer.Info, AudioFormat> device, boolean inputDevice) {
        if (device == null || device.getFirst() == null || device.getSecond() == null) {
            return null;
        }
        return (inputDevice ? "in" : "out") + DELIMITER
                + device.getFirst().getName() + DELIMITER
                + device.getFirst().getVendor() + DELIMITER
                + encodeAudioFormat(device.getSecond());
    }

    /**
     * Creates a String which can be decoded later using decodeAudioFormat.
     *
     * @param format
     * @return
     */
    public static String encodeAudioFormat(AudioFormat format) {
        return format == null
                ? null
                : format.getEncoding().toString() + DELIMITER
                + format.getChannels() + DELIMITER
                + format.getSampleSizeInBits() + DELIMITER
                + (int) format.getSampleRate() + DELIMITER
                + format.getFrameSize() + DELIMITER
                + (int) format.getFrameRate() + DELIMITER
                + format.isBigEndian();

    }

    /**
     * Parses an AudioFormat from a string previously encoded using the above
     * encodeAudioFormat method.
     *
     * @param format
     * @return
     */
    public static AudioFormat decodeAudioFormat(String format) {
        if (format != null) {
            try {
                String[] parts = format.split(DELIMITER_STR);
                if (parts.length != 7) {
                    return null;
                }
                AudioFormat.Encoding encoding = new AudioFormat.Encoding(parts[0]);
                int channels = Integer.parseInt(parts[1]);
                int sampleSizeInBits = Integer.parseInt(parts[2]);
                int sampleRate = Integer.parseInt(parts[3]);
                int frameSize = Integer.parseInt(parts[4]);
                int frameRate = Integer.parseInt(parts[5]);
                boolean bigEndian = "true".equals(parts[6]);
                return new AudioFormat(encoding, sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian);
            } catch (Exception e) {
                log.log(Level.WARNING, "Invalid audio format: " + format, e);
                return null;
            }
        }
        return null;
    }
}
