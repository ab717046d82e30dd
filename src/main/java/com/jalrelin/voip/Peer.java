package com.jalrelin.voip;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.util.AudioUtil;
import com.jalrelin.voip.util.LogUtil;
import com.jalrelin.voip.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Represents a single peer connection.
 * 
 */
public final class Peer {
    public enum CallState {INACTIVE, DIALLING, RINGING, BUSY, CONNECTED}

    private static final Logger log = LogUtil.get(Peer.class);

    private static final char DELIMITER = '\u0007';
    private static final String DELIMITER_STR = "\u0007";
    private static final String CHARSET = "UTF-8";
    private static final long PING_INTERVAL = 10000;
    /** Longer than a scan of the local network, after which a scanning peer sends its handshake. */
    private static final int HANDSHAKE_TIMEOUT = 10000;

    private static final String HANDSHAKE = "!HELO ";
    private static final String MESSAGE = "!MESG ";
    private static final String DIAL = "!DIAL ";
    private static final String PICKUP = "!PICKUP ";
    private static final String BUSY = "!BUSY";
    private static final String END_CALL = "!ENDCALL";
    private static final String PING = "!PING";
    private static final String PONG = "!PONG";

    private final String ip;
    private String name;

    private final Socket socket;
    private final PrintWriter out;
    private final BufferedReader in;

    private final ReadThread readThread;
    private final PingThread pingThread;

    private int udpPort;
    private boolean encrypted;

    private AudioFormat audioFormat;
    
    private final Object CALL_LOCK = new Object();
    /** Only accessed via CALL_LOCK. */
    private CallState callState = CallState.INACTIVE;

    public Peer(Socket socket) throws Exception {
        this.socket = socket;

        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET));

            ip = socket.getInetAddress().getHostAddress();

            socket.setSoTimeout(HANDSHAKE_TIMEOUT);
            doHandshake();
            socket.setSoTimeout(0);

            readThread = new ReadThread();
            readThread.start();

            pingThread = new PingThread();
            pingThread.start();

        } catch (Exception e) {
            disconnect();
            throw e;
        }
    }

    private void doHandshake() throws Exception {
        log.info("Connecting peer " + ip);
        send(HANDSHAKE + AppConfig.getNickname() + DELIMITER + AppConfig.getUdpPort() + DELIMITER + AppConfig.isEncrypted());

        String handShake = read();
        if (handShake.startsWith(HANDSHAKE)) {
            String[] peerConfig = handShake.substring(HANDSHAKE.length()).split(DELIMITER_STR);
            name = peerConfig[0];
            udpPort = Integer.parseInt(peerConfig[1]);
            encrypted = "true".equals(peerConfig[2]);
        }

        if (name == null || name.length() < 1 || udpPort < 1 || udpPort > 65535) {
            throw new IllegalStateException("Invalid handshake");
        }
    }

    public void sendMessage(String message) {
        if (message != null && message.length() > 0) {
            send(MESSAGE + message.replaceAll("[\r\n]", DELIMITER_STR));
        }
    }
    
    public void pickup() {
        synchronized (CALL_LOCK) {
            switch (callState) {
            case RINGING:
                send(PICKUP
                    + AudioUtil.encodeAudioFormat(AppConfig.getRecordingDevice().getSecond()));
                CallManager.setActiveCall(this);
                setCallState(CallState.CONNECTED);
                break;
            default:
                throw new IllegalStateException("Can't pick up when: " + callState);
            }
        }
    }

    public void dial() {
        synchronized (CALL_LOCK) {
            switch (callState) {
            case INACTIVE:
            case BUSY:
                // Dialling before the request goes, so that a quick !BUSY reply isn't overwritten
                setCallState(CallState.DIALLING);
                send(DIAL
                    + AudioUtil.encodeAudioFormat(AppConfig.getRecordingDevice().getSecond()));
                break;
            default:
                throw new IllegalStateException("Can't start call when: " + callState);
            }
        }
    }
    
    public void hangup() {
        synchronized (CALL_LOCK) {
            switch (callState) {
            case RINGING:
            case DIALLING:
            case CONNECTED:
                send(END_CALL);
                CallManager.endCall(this);
                setCallState(CallState.INACTIVE);
                break;
            default:
                throw new IllegalStateException("Can't end call when: " + callState);
            }
        }
    }
    
    private void setCallState(CallState newState) {
        CallState oldState = callState;
        callState = newState;
        if (!Util.equals(oldState, newState)) {
            for (PeerListener listener : Peers.getListeners()) {
                listener.peerCallStatusChanged(this, oldState);
            }
        }
    }
    
    private void send(String command) {
        if (isConnected()) {
            try {
                synchronized (out) {
                    out.println(command);
                    out.flush();
                }
            } catch (Exception e) {
                // Network failure - drop the connection
                disconnect();
            }
        }
    }

    private String read() throws IOException {
        synchronized (in) {
            return in.readLine();
        }
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void disconnect() {
        // Threads are not yet created when the constructor fails
        if (pingThread != null) {
            pingThread.interrupt();
        }
        if (readThread != null) {
            readThread.interrupt();
        }

        log.info("Disconnecting peer " + ip);
        // The socket goes first, so that the read thread's readLine ends and lets go of the reader
        Util.safeClose(socket);
        Util.safeClose(in);
        Util.safeClose(out);
        
        Peers.removePeer(this);
        
        synchronized (CALL_LOCK) {
            if (callState == CallState.DIALLING || callState == CallState.RINGING 
                    || callState == CallState.CONNECTED) {
                CallManager.endCall(this);
                setCallState(CallState.INACTIVE);
            }
        }
    }
    
    public CallState getCallState() {
        return callState;
    }
    
    public int getUdpPort() {
        return udpPort;
    }
    
    public boolean isEncrypted() {
        return encrypted;
    }
    
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Peer) && ((Peer) obj).ip.equals(ip);
    }

    @Override
    public int hashCode() {
        return ip.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    private final class ReadThread extends Thread {
        public ReadThread() {
            setName("ClientRead_" + getIp());
        }

        @Override
        public void run() {
            try {
                String line;

                while ((line = read()) != null) {
                    if (line.startsWith(MESSAGE)) {
                        String message = line.substring(MESSAGE.length()).replace(DELIMITER, '\n');
                        for (PeerListener listener : Peers.getListeners()) {
                            listener.peerMessage(Peer.this, message);
                        }
                    } else if (line.startsWith(DIAL)) {
                        synchronized (CALL_LOCK) {
                            if (CallManager.isCallActive()) {
                                send(BUSY);
                            } else {
                                audioFormat = AudioUtil.decodeAudioFormat(line.substring(DIAL.length()));
                                setCallState(CallState.RINGING);    
                            }
                        }
                    } else if (line.startsWith(PICKUP)) {
                        synchronized (CALL_LOCK) {
                            // Only a peer that was dialled can pick up
                            if (callState == CallState.DIALLING) {
                                audioFormat = AudioUtil.decodeAudioFormat(line.substring(PICKUP.length()));
                                CallManager.setActiveCall(Peer.this);
                                setCallState(CallState.CONNECTED);
                            }
                        }
                    } else if (PING.equals(line)) {
                        send(PONG);
                    } else if (PONG.equals(line)) {
                        // no-op
                    } else if (BUSY.equals(line)) {
                        synchronized (CALL_LOCK) {
                            setCallState(CallState.BUSY);
                        }
                    } else if (END_CALL.equals(line)) {
                        synchronized (CALL_LOCK) {
                            CallManager.endCall(Peer.this);
                            setCallState(CallState.INACTIVE);
                        }
                    } else {
                        log.log(Level.WARNING, "Invalid peer request: " + line.substring(0, Math.min(20, line.length())));
                        break;
                    }
                }
            } catch (Exception e) {
                log.log(Level.INFO, "Error reading from peer", e);
            }

            disconnect();
        }
    }

    private final class PingThread extends Thread {
        public PingThread() {
            setName("ClientKeepAlive_" + getIp());
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Thread.sleep(PING_INTERVAL);
                    send(PING);
                }
            } catch (InterruptedException e) {
                // no-op
            }
        }
    }
}
