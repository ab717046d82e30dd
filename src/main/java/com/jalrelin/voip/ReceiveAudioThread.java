/*
 * Plays the audio of the active call: run receives UDP datagrams on the shared socket, drops any
 * whose sender isn't the active peer's address, decrypts them when that peer said it encrypts, and
 * writes them to a playback line. setPeer, called on each call change, closes the old line and
 * opens one for the peer's announced format, or for the playback device's format with per-packet
 * conversion when they differ. Separate locks for the socket, the peer and the line let setPeer
 * swap the line while run is blocked in receive. Until setSocket is called the loop only sleeps in
 * 10 ms steps.
 */
package com.jalrelin.voip;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.util.Dual;
import com.jalrelin.voip.util.EncryptionUtil;
import com.jalrelin.voip.util.LogUtil;
import com.jalrelin.voip.util.Util;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class ReceiveAudioThread extends Thread {
	private static final Logger log = LogUtil.get(ReceiveAudioThread.class);
	/**
	 * Size of both the receive buffer and the playback line buffer; longer datagrams are cut to it
	 * by the receive.
	 */
	private static final int AUDIOBUFFER_LENGTH = 1344 ;

	private final Object AUDIO_LOCK = new Object();
	private final Object SOCKET_LOCK = new Object();
	private final Object PEER_LOCK = new Object();

	/** Include the synchronise object around any updates or use. */
	private Peer peer;
	
    /**
     * Copied from the peer's handshake flag in setPeer, and false when there is no call.
     */
    private boolean encrypted;
	
	private DatagramSocket socket;
	/**
	 * The peer's recording format, as sent in its dial or pickup line.
	 */
	private AudioFormat audioFormat;
	private SourceDataLine sourceDataLine;
	/** The playback format that the peer's audio is converted to, or null when it plays as it is. */
	private AudioFormat conversionFormat;

	public ReceiveAudioThread() {
		setName("ReceiveAudio");
	}

	public void setSocket(DatagramSocket socket) {
		synchronized (SOCKET_LOCK) {
			this.socket = socket;
		}
	}

	public void setPeer(Peer peer) {
		synchronized (AUDIO_LOCK) {
			closeAudio();

			if (peer != null) {
				audioFormat = peer.getAudioFormat();
				Dual<Mixer.Info, AudioFormat> playbackDevice = AppConfig.getPlaybackDevice();

				try {
					// When the device's format matches the peer's, the line opens in the peer's
					// format; otherwise it opens in the device format and run converts each
					// packet.
					if (playbackDevice.getSecond().matches(audioFormat)) {
						conversionFormat = null;

						sourceDataLine = AudioSystem.getSourceDataLine(
								playbackDevice.getSecond(), playbackDevice.getFirst());
						sourceDataLine.open(audioFormat, AUDIOBUFFER_LENGTH);
						sourceDataLine.start();
					} else {
						if (AudioSystem.isConversionSupported(playbackDevice.getSecond(), audioFormat)) {
							conversionFormat = playbackDevice.getSecond();

							sourceDataLine = AudioSystem.getSourceDataLine(
									playbackDevice.getSecond(), playbackDevice.getFirst());
							sourceDataLine.open(playbackDevice.getSecond(), AUDIOBUFFER_LENGTH);
							sourceDataLine.start();
						} else {
							throw new IllegalStateException("Can't convert from " + audioFormat);
						}
					}
				} catch (Exception e) {
					// The line is left null, so run drops the packets for this call instead of
					// failing.
					log.log(Level.WARNING, "Failed to create audio stream", e);
					closeAudio();
				}
			}
		}
		
		synchronized (PEER_LOCK) {
			this.peer = peer;
			encrypted = peer == null ? false : peer.isEncrypted();
		}
	}

	private void closeAudio() {
		if (sourceDataLine != null) {
			sourceDataLine.close();
			Util.safeClose(sourceDataLine);
			sourceDataLine = null;
		}
		conversionFormat = null;
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		// Also closes the playback line and clears the peer.
		setPeer(null);
	}

	@Override
	public void run() {
		byte[] tempBuffer = new byte[AUDIOBUFFER_LENGTH];
		DatagramPacket p = new DatagramPacket(tempBuffer , AUDIOBUFFER_LENGTH);

		while (!isInterrupted()) {
			try {
				boolean received = false;

				synchronized (SOCKET_LOCK) {
					if (socket != null) {
					    socket.receive(p);
					    received = true;
					}
				}

				if (!received) {
					Thread.sleep(10);
					continue;
				}

				synchronized (PEER_LOCK) {
					// Drops packets when there is no call or when they come from another address;
					// continue leaves the lock as it goes.
					if (peer == null || !peer.getIp().equals(p.getAddress().getHostAddress())) {
						continue;
					}
				}
				
				// Only the received bytes are kept, because tempBuffer is reused by the next
				// receive.
				byte[] audio = Arrays.copyOf(tempBuffer, p.getLength());
				if (encrypted) {
					// The key is the password setting, which both sides share
					audio = EncryptionUtil.decryptAES(audio, AppConfig.getPassword());
				}
				
				synchronized (AUDIO_LOCK) {
					// No line once the call has ended, or when the playback device failed to open
					if (sourceDataLine == null) {
						continue;
					}
					// The frame count is bytes over frame size, e.g. 1344 bytes of 16-bit stereo
					// (4-byte frames) is 336 frames.
					if (conversionFormat == null) {
						// Audio format native
						sourceDataLine.write(audio, 0, audio.length);
					} else {
						// Audio format not native - convert the packet to the playback format
						AudioInputStream conversionInputStream = AudioSystem.getAudioInputStream(conversionFormat,
								new AudioInputStream(new ByteArrayInputStream(audio), audioFormat,
										audio.length / audioFormat.getFrameSize()));
						byte[] converted = conversionInputStream.readAllBytes();
						sourceDataLine.write(converted, 0, converted.length);
					}
				}

			} catch (Exception e) {
				// Sleeping clears the interrupt flag as it throws
				if (isInterrupted() || e instanceof InterruptedException) {
					// An InterruptedException is also checked for by its type, because it clears
					// the flag that isInterrupted reads.
					break;
				}

				// Other errors are logged and the loop goes on to the next packet.
				log.log(Level.WARNING, "ReceiveAudioThread failed", e);
			}
		}
	}
}
