package com.jalrelin.voip;

/**
 * Interested in be notified of peer changes? Implement this interface and register with 
 * <code>Peers</code> to be notified when peers connect and disconnect.
 * 
 */
public interface PeerListener {
    
    /**
     * This method is called when a new peer is found.
     * 
     * @param peer the peer that has been found
     */
    void peerFound(Peer peer);
    
    /**
     * This method is called when a previously found peer can no longer be found.
     * 
     * @param peer the peer that can no longer be found
     */
    void peerLost(Peer peer);
    
    /**
     * This method is called when a message is received from a peer.
     * 
     * @param peer the peer that sent the message
     * @param message the message that was sent
     */
    void peerMessage(Peer peer, String message);
    
    /**
     * This method is called when the call status changes for a peer.
     * 
     * @param peer the peer that the call status changed for
     * @param oldCallState the old call state for the peer
     */
    void peerCallStatusChanged(Peer peer, Peer.CallState oldCallState);
}
