/*
 * Captures microphone audio and sends each buffer as one UDP datagram to the current peer,
 * AES-encrypted with the configured password when encryption is on. setPeer opens the recording
 * line from the configured device when given a peer, and closes it when the peer is cleared or
 * replaced. run reads the peer and the line together under PEER_LOCK on each pass and sleeps 100
 * ms while either is absent. Until setSocket has supplied a socket, every send attempt fails and
 * is logged. interrupt also clears the peer, so the line is closed.
 */
package com.jalrelin.voip;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.util.Dual;
import com.jalrelin.voip.util.EncryptionUtil;
import com.jalrelin.voip.util.LogUtil;
import com.jalrelin.voip.util.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/*
 * Streams raw audio from the microphone to a peer over UDP
 */
public class SendAudioThread extends Thread {

    private static final Logger log = LogUtil.get(SendAudioThread.class);
    /**
     * A byte counts toward the sound level when its low seven bits reach this value.
     */
    public static final int VOICE_ACTIVATION_LEVEL = 50;
    /**
     * Bytes read from the line per pass, which is also the size of each unencrypted datagram.
     */
    public static final int AUDIOBUFFER_LENGTH = 1344;

    /**
     * AUDIO_LOCK guards the line read, SOCKET_LOCK the socket field and send, and PEER_LOCK the
     * peer together with targetDataLine.
     */
    private final Object AUDIO_LOCK = new Object();
    private final Object SOCKET_LOCK = new Object();
    private final Object PEER_LOCK = new Object();
    
    private Peer peer;
    /**
     * Read once per packet, so a change applies from the next buffer.
     */
    private boolean encrypted;
    private DatagramSocket socket;
    private TargetDataLine targetDataLine;
    
    public SendAudioThread() {
        setName("SendAudio");
    }
    
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    
    public void setSocket(DatagramSocket socket) {
        synchronized (SOCKET_LOCK) {
            this.socket = socket;
        }
    }
    
    /**
     * Always closes the current line first, so switching peers reopens the device; if opening
     * fails, the line stays null and run idles until the next setPeer.
     */
    public void setPeer(Peer peer) {
        synchronized (PEER_LOCK) {
            this.peer = peer;
            closeAudio();
        
            if (peer != null) {
                Dual<Mixer.Info, AudioFormat> recordingDevice = AppConfig.getRecordingDevice();
                // closeAudio has just cleared the line, so a fresh one is opened for the new peer.
                if (targetDataLine == null) {
                    try {
                        // Asks for a line on the configured mixer that supports the configured
                        // format, opens it with that same format, and starts it so reads return
                        // data.
                        targetDataLine = AudioSystem.getTargetDataLine(recordingDevice.getSecond(), recordingDevice.getFirst());
                        targetDataLine.open(recordingDevice.getSecond());
                        targetDataLine.start();
                    }
                    catch(Exception e) {
                        log.log(Level.WARNING, "Failed to open recording device", e);
                        closeAudio();
                    }
                }
            }
        }
    }
    
    /**
     * Runs under PEER_LOCK from setPeer; it stops, closes and nulls the line so the next setPeer
     * reopens it.
     */
    private void closeAudio() {
        if (targetDataLine != null) {
            targetDataLine.stop();
            Util.safeClose(targetDataLine);
            targetDataLine = null;
        }
    }
    
    @Override
    public void interrupt() {
        super.interrupt();
        // Clearing the peer closes the line, so the loop stops reading from the device.
        setPeer(null);
    }
    
    @Override
    public void run() {
        try {
            // One buffer and one packet are reused on every pass; only the packet's data, address
            // and port change.
            byte[] audio = new byte[AUDIOBUFFER_LENGTH];
            DatagramPacket packet = new DatagramPacket(audio, AUDIOBUFFER_LENGTH);
            packet.setLength(AUDIOBUFFER_LENGTH);

            while (!isInterrupted()) {
                // A null ip and port -1 mark a pass on which no peer is set.
                String ip = null;
                int port = -1;
                // Taken with the peer, as setPeer closes and clears the line under PEER_LOCK
                TargetDataLine line = null;
                synchronized(PEER_LOCK) {
                    if (peer != null) {
                        ip = peer.getIp();
                        port = peer.getUdpPort();
                        line = targetDataLine;
                    }
                }
                
                // No line when the recording device failed to open
                if (ip == null || line == null) {
                    // Throws InterruptedException if interrupted while sleeping, which leaves the
                    // loop through the outer catch.
                    Thread.sleep(100);
                }
                else {
                    int cnt = 0;
                    int soundLevel = 0;
                    
                    synchronized(AUDIO_LOCK) {
                        // Runs outside PEER_LOCK, so a blocking read never holds up setPeer; cnt
                        // is the number of bytes actually read.
                        cnt = line.read(audio, 0, audio.length);
                    }
                    // Calculate some statistic on the audio data
                    for (int i = 0; i < cnt; i++) {
                        if ((audio[i] & 0x7F) >= VOICE_ACTIVATION_LEVEL) {
                            soundLevel++;
                        }
                    }
                    // Send packet
                    try {
                        if (encrypted) {
                            // setData replaces the buffer and sets the length to the whole new
                            // array, so the encrypted size is sent, not 1344.
                            packet.setData(EncryptionUtil.encryptAES(audio, AppConfig.getPassword()));
                        }
                        else {
                            // The full buffer is sent even when cnt is smaller than its length.
                            packet.setData(audio);
                        }
                        // The host name is resolved on every packet, so a peer address change
                        // takes effect on the next send.
                        packet.setAddress(InetAddress.getByName(ip));
                        packet.setPort(port);
                        synchronized(SOCKET_LOCK) {
                            // Held under SOCKET_LOCK so setSocket cannot swap the socket in the
                            // middle of a send.
                            socket.send(packet);
                        }
                    }
                    catch(Exception e) {
                        // A failed send is only logged, and the loop goes on with the next buffer.
                        log.log(Level.WARNING, "Failed to send audio data", e);
                    }
                }
            }
        }
        catch (Exception e) {
            // An exception raised while the interrupt flag is still set ends the thread quietly;
            // any other is logged, and the thread ends either way.
            if (isInterrupted()) {
                return;
            }
            log.log(Level.WARNING, "SendAudioThread failed", e);
        }
    }
    
}
