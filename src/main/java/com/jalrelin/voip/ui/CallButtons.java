/*
 * Shows four image buttons (accept, reject, call and hang up) for one peer, with visibility chosen
 * from that peer's call state; each button forwards to the peer's pickup, hangup or dial. A
 * listener registered with Peers refreshes the buttons when an event concerns the current peer,
 * and setPeer refreshes them directly. With no peer, or a disconnected one, only a disabled call
 * button shows.
 */
package com.jalrelin.voip.ui;

import com.jalrelin.voip.Peer;
import com.jalrelin.voip.PeerListener;
import com.jalrelin.voip.Peers;
import com.jalrelin.voip.util.Util;

import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class CallButtons extends JPanel {
    
    /**
     * Icons are scaled to a square of this many pixels.
     */
    private static final int BUTTON_SIZE = 64;
    
    private Peer peer;
    /**
     * Field initializers run before the constructor body, so the buttons exist when they are added
     * to the panel.
     */
    private final JButton acceptButton = createButton("/images/call_accept.png");
    private final JButton rejectButton = createButton("/images/call_reject.png");
    private final JButton callButton = createButton("/images/call_peer.png");
    private final JButton hangupButton = createButton("/images/call_end.png");
    /** Peers holds its listeners weakly, so this one is kept here for as long as the buttons live. */
    private final PeerListener peerListener;
    
    public CallButtons() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
        add(acceptButton);
        add(rejectButton);
        add(callButton);
        add(hangupButton);
        // Each handler reads the peer field at click time, so setPeer retargets all buttons
        // without re-registering listeners.
        acceptButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                peer.pickup();
            }
        });
        rejectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Rejecting an incoming call and hanging up both go through peer.hangup.
                peer.hangup();
            }
        });
        hangupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                peer.hangup();
            }
        });
        callButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                peer.dial();
            }
        });
        // The assignment inside the call stores the listener in the field as it is registered.
        Peers.addListener(peerListener = new PeerListener() {
            @Override
            public void peerMessage(Peer peer, String message) { /* nothing to do */ }
            @Override
            public void peerLost(Peer peer) {
                // Events about any other peer are ignored.
                if (Util.equals(peer, CallButtons.this.peer)) {
                    updateState();
                }
            }
            @Override
            public void peerFound(Peer peer) {
                if (Util.equals(peer, CallButtons.this.peer)) {
                    updateState();
                }
            }
            @Override
            public void peerCallStatusChanged(Peer peer, Peer.CallState fromState) {
                if (Util.equals(peer, CallButtons.this.peer)) {
                    updateState();
                }
            }
        });
        // Sets the initial state while no peer is set: a disabled call button only.
        updateState();
    }
    
    public void setPeer(Peer peer) {
        this.peer = peer;
        updateState();
    }
    
    /**
     * CONNECTED and DIALLING show only hang up, BUSY and INACTIVE show only call, and RINGING
     * shows accept and reject; a state not listed leaves visibility as it was.
     */
    public void updateState() {
        if (peer == null || !peer.isConnected()) {
            callButton.setEnabled(false);
            acceptButton.setVisible(false);
            rejectButton.setVisible(false);
            callButton.setVisible(true);
            hangupButton.setVisible(false);
        }
        else {
            callButton.setEnabled(true);
            switch (peer.getCallState()) {
                case CONNECTED:
                    acceptButton.setVisible(false);
                    rejectButton.setVisible(false);
                    callButton.setVisible(false);
                    hangupButton.setVisible(true);
                    break;
                case DIALLING:
                    acceptButton.setVisible(false);
                    rejectButton.setVisible(false);
                    callButton.setVisible(false);
                    hangupButton.setVisible(true);
                    break;
                case BUSY:
                    acceptButton.setVisible(false);
                    rejectButton.setVisible(false);
                    callButton.setVisible(true);
                    hangupButton.setVisible(false);
                    break;
                case INACTIVE:
                    acceptButton.setVisible(false);
                    rejectButton.setVisible(false);
                    callButton.setVisible(true);
                    hangupButton.setVisible(false);
                    break;
                case RINGING:
                    acceptButton.setVisible(true);
                    rejectButton.setVisible(true);
                    callButton.setVisible(false);
                    hangupButton.setVisible(false);
                    break;
            }
        }

        // The repaint is queued on the Swing event thread after the visibility changes.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                repaint();
            }
        });
    }

    /**
     * Loads the resource image and scales it smoothly to BUTTON_SIZE on both sides.
     */
    private static JButton createButton(String imageUrl) {
        Image image = Util.getImage(imageUrl).getScaledInstance(BUTTON_SIZE, BUTTON_SIZE, Image.SCALE_SMOOTH);
        return new JButton(new ImageIcon(image));
    }
    
}
