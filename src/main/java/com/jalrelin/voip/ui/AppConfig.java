/*
 * Static accessors over one Config instance for the file "voip.conf", each pairing a key constant
 * with a default that is returned when the key is absent. save passes the same file name to
 * Config.write. Audio devices are stored as strings made and read by AudioUtil, and the scan
 * addresses are stored as one comma-joined string.
 */
package com.jalrelin.voip.ui;

import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.Config;
import com.jalrelin.voip.util.Dual;
import com.jalrelin.voip.util.Util;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;

/*
 * Voip2p
 */
public final class AppConfig {

    private static final String CONFIG_FILE_NAME = "voip.conf";
    /**
     * Created once when the class loads and shared by every accessor.
     */
    private static final Config CONFIG = Config.getInstance(CONFIG_FILE_NAME, false);
    private static final String ENCRYPTED = "encrypt";
    private static final String USE_PASSWORD = "use_password";
    private static final String TCP_PORT = "tcp_port";
    private static final String UDP_PORT = "udp_port";
    private static final String PASSWORD = "password";
    private static final String NICKNAME = "nickname";
    private static final String RECORDING_DEVICE = "recording";
    private static final String PLAYBACK_DEVICE = "playback";
    private static final String SCAN_LOCAL_NET = "scanLocalNet";
    private static final String SCAN_IPS = "scanIps";

    
    private AppConfig() {}
    
    public static void save() {
        CONFIG.write(CONFIG_FILE_NAME);
    }
    
    /*
     * The key of encrypted calls' audio; both sides of a call must have the same one
     */
    public static String getPassword() {
        return CONFIG.get(PASSWORD, "TODO");
    }

    public static void setPassword(String password) {
        CONFIG.set(PASSWORD, password);
    }
    
    public static int getTcpPort() {
        // Default TCP port 9998 when unset.
        return CONFIG.getInt(TCP_PORT, 9998);
    }

    public static void setTcpPort(int port) {
        CONFIG.set(TCP_PORT, port);
    }

    public static int getUdpPort() {
        // Default UDP port 9999 when unset; SendAudioThread sends to the peer's UDP port.
        return CONFIG.getInt(UDP_PORT, 9999);
    }

    public static void setUdpPort(int port) {
        CONFIG.set(UDP_PORT, port);
    }

    public static String getNickname() {
        // Falls back to the operating-system user name, then to "unknown".
        return CONFIG.get(NICKNAME, System.getProperty("user.name", "unknown"));
    }
    
    public static void setNickname(String nickname) {
        CONFIG.set(NICKNAME, nickname);
    }

    public static boolean isEncrypted() {
        return CONFIG.getBoolean(ENCRYPTED, false);
    }
    
    public static void setEncrypted(boolean encrypted) {
        CONFIG.set(ENCRYPTED, encrypted);
    }

    public static Dual<Mixer.Info, AudioFormat> getRecordingDevice() {
        // SendAudioThread opens its recording line from this pair, using the second value as the
        // format and the first as the mixer.
        return AudioUtil.decodeAudioDevice(CONFIG.get(RECORDING_DEVICE));
    }
    
    public static void setRecordingDevice(Dual<Mixer.Info, AudioFormat> device) {
        CONFIG.set(RECORDING_DEVICE, AudioUtil.encodeAudioDevice(device, true));
    }

    public static Dual<Mixer.Info, AudioFormat> getPlaybackDevice() {
        // CallSounds uses the first value of this pair as its mixer and falls back to the default
        // clip when the pair is null.
        return AudioUtil.decodeAudioDevice(CONFIG.get(PLAYBACK_DEVICE));
    }

    public static void setPlaybackDevice(Dual<Mixer.Info, AudioFormat> device) {
        CONFIG.set(PLAYBACK_DEVICE, AudioUtil.encodeAudioDevice(device, false));
    }

    /*
     * Returns true if application should scan the local network for peers
     */
    public static boolean isScanLocalNetwork() {
        return CONFIG.getBoolean(SCAN_LOCAL_NET, true);
    }
    
    public static void setScanLocalNetwork(boolean enabled) {
        CONFIG.set(SCAN_LOCAL_NET, enabled);
    }

    /*
     * @return array of ips to run the ips scanner for peers
     */
    public static String[] getIpsToScan() {
        String setting = CONFIG.get(SCAN_IPS, "");
        // Checked first because "".split(",") yields a one-element array holding an empty string,
        // not an empty array.
        return Util.empty(setting) ? new String[0] : setting.split(",");
    }
    
    /**
     * Joins with commas, e.g. {"a","b"} is stored as "a,b"; a null or empty array stores null. An
     * element that contains a comma comes back as two entries.
     */
    public static void setIpsToScan(String[] ips) {
        if (ips != null && ips.length > 0) {
            StringBuilder buf = new StringBuilder(ips[0]);
            for (int i = 1; i < ips.length; i++) {
                buf.append(',').append(ips[i]);
            }
            CONFIG.set(SCAN_IPS, buf.toString());
        }
        else {
            CONFIG.set(SCAN_IPS, null);
        }
    }
    
}
