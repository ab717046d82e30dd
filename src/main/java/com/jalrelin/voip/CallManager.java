package com.jalrelin.voip;

import com.jalrelin.voip.ui.AppConfig;
import com.jalrelin.voip.util.LogUtil;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This singleton ensures that only a single active call is allowed at a given time.
 * 
 */
public final class CallManager {
    private static final Logger log = LogUtil.get(CallManager.class);
    
    private static ReceiveAudioThread receiveThread = new ReceiveAudioThread();
    private static SendAudioThread sendThread = new SendAudioThread();
    
    private static Peer peer;
    private static DatagramSocket socket;
    
    static {
        try {
            socket = new DatagramSocket(AppConfig.getUdpPort());
            receiveThread.setSocket(socket);
            sendThread.setSocket(socket);
        } catch (SocketException e) {
            log.log(
                Level.WARNING, 
                "Failed to create VOIP UDP socket - calls unavailable",
                e);
        }
        
        receiveThread.start();
        sendThread.start();
    }
    
    private CallManager() {
    }

    /** 
     * Make the given peer the active call.
     */
    public static void setActiveCall(Peer peer) {
        setPeer(peer);
    }
    
    /**
     * Return whether there is currently a call active (either incoming or outgoing).
     * 
     * @return whether there is currently a call active
     */
    public static boolean isCallActive() {
        synchronized (CallManager.class) {
            return peer != null;
        }
    }
    
    /**
     * Return the peer this instance is in a call with, or null if there is no active call.
     * 
     * @return the peer this instance is in a call with, or null if there is no active call
     */
    public static Peer getActivePeer() {
        synchronized (CallManager.class) {
            return peer;
        }
    }
    
    /**
     * Allow a new call to begin, if the given peer's call is the active one; another peer's call
     * that is going on is left alone.
     */
    public static void endCall(Peer peer) {
        synchronized (CallManager.class) {
            if (CallManager.peer == peer) {
                setPeer(null);
            }
        }
    }
    
    private static void setPeer(Peer peer) {
        synchronized (CallManager.class) {
            CallManager.peer = peer;
            
            receiveThread.setPeer(peer);
            sendThread.setPeer(peer);
            sendThread.setEncrypted(AppConfig.isEncrypted());
            
        }
    }
}
