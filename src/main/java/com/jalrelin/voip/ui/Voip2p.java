package com.jalrelin.voip.ui;

import com.jalrelin.voip.Peer;
import com.jalrelin.voip.PeerListener;
import com.jalrelin.voip.Peers;
import com.jalrelin.voip.ui.settings.SettingsDialog;
import com.jalrelin.voip.ui.settings.SettingsWizardDialog;
import com.jalrelin.voip.util.LogUtil;
import com.jalrelin.voip.util.Util;
import com.jalrelin.voip.util.XPanel;
import com.jalrelin.voip.util.XTabbedPane;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Main window with the contact list on the left, one closable chat tab per peer on the right, and
 * a status bar below. It listens to Peers for discovery, messages and call state changes.
 */
public class Voip2p extends JFrame implements PeerListener {
    
    public static final String APP_NAME = "Voip2p";
    
    public static final String APP_VERSION = "0.1.0";
    
    private static final Logger log = LogUtil.get(Voip2p.class);
    
    
    /**
     * This is tracked from window activation events so that an incoming message beeps only while
     * the user is looking at another window.
     */
    private boolean windowHasFocus;
    
    /** The chat window for each peer */
    private final Map<Peer,PeerPanel> chatWindows = new HashMap<Peer, PeerPanel>();

    /** The tabbed pane in the right hand side */
    private final XTabbedPane tabbedPane = new XTabbedPane();
    
    /** List of contacts */
    private final JList<Peer> contactList = new JList<Peer>();

    private final JLabel statusBar = new JLabel("Version " + APP_VERSION +  ", ready");

    private final SettingsDialog settingsDialog = new SettingsDialog(this);
    
    /**
     * Default constructor
     */
    public Voip2p() {
        setIconImages(Arrays.asList(
                Util.getImage("/images/voip2p_logo_32.png"),
                Util.getImage("/images/voip2p_logo_64.png"),
                Util.getImage("/images/voip2p_logo_128.png")
        ));
        setTitle(APP_NAME);
        // Closing is routed through exit() so that the configuration is saved and Peers is stopped
        // before the JVM ends. Because of this setting, closing the frame never disposes it.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
            @Override
            public void windowActivated(WindowEvent e) {
                windowHasFocus = true;
            }
            @Override
            public void windowDeactivated(WindowEvent e) {
                windowHasFocus = false;
            }
        });
        XPanel contentPane = new XPanel();
        setContentPane(contentPane);
        
        // Construct layout
        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitter.setLeftComponent(new JScrollPane(contactList));
        splitter.setRightComponent(tabbedPane);
        contentPane.addFillXY(splitter, 0, 0);
        contentPane.addFillX(statusBar, 0, 1);
        
        // Configure other stuff
        contactList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Only a double click opens a chat; a single click just changes the selection.
                if (me.getClickCount() == 2) {
                    // Find the element clicked
                    int index = contactList.locationToIndex(me.getPoint());
                    // locationToIndex gives -1 when the list is empty, so there is no row to open.
                    if (index >= 0) {
                        // A row was double clicked
                        Peer peer = contactList.getModel().getElementAt(index);
                        // An existing tab for this peer is reused rather than duplicated.
                        getPeerPanel(peer, true);
                    }
                }
            }
        });
        tabbedPane.addListener(new XTabbedPane.TabCloseListener() {
            @Override
            public void tabClosed(Component tab) {
                // When tabs are closed, remove the corresponding chat window
                if (tab instanceof PeerPanel) {
                    PeerPanel panel = (PeerPanel)tab;
                    // Dropping the map entry lets a later message or double click create a fresh
                    // tab instead of finding the closed one.
                    chatWindows.remove(panel.getPeer());
                }
            }
        });
        
        // Start all required things
        Peers.addListener(this);
        Peers.start();
        
        // Finalise the form
        setSize(800, 600);
        Util.centerWindow(this, null);
        buildMenu();
        setVisible(true);
    }

    /**
     * Build the menu.
     */
    private void buildMenu() {
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        
        JMenu appMenu = new JMenu(APP_NAME);
        menuBar.add(appMenu);
        
        JMenuItem settingsItem = new JMenuItem("Settings");
        settingsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settingsDialog.display();
            }
        });
        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        
        appMenu.add(settingsItem);
        appMenu.addSeparator();
        appMenu.add(exitItem);
        
        JMenu helpMenu = new JMenu("Help");
        menuBar.add(helpMenu);
        JMenuItem helpItem = new JMenuItem("Help page");
        helpItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(new URI("http://voip2p-help.example/"));
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Failed to open help", ex);
                    }
                }
            }
        });
        helpMenu.add(helpItem);
        helpMenu.addSeparator();
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(Voip2p.this, new AboutPanel(), "About " + APP_NAME, JOptionPane.PLAIN_MESSAGE);
            }
        });
        helpMenu.add(aboutItem);
    }
    
    /**
     * Exit the application
     */
    private void exit() {
        // The window is hidden first so it disappears at once while the settings are saved and the
        // peers are stopped.
        setVisible(false);
        AppConfig.save();
        Peers.stop();
        // The exit is explicit because the frame is never disposed on close.
        System.exit(0);
    }

    /* (non-Javadoc)
     * @see com.jalrelin.voip.PeerListener#peerCallStatusChanged(com.jalrelin.voip.Peer, com.jalrelin.voip.Peer.CallState)
     */
    @Override
    public void peerCallStatusChanged(Peer peer, Peer.CallState fromState) {
        // This switches on the state the peer has just entered; fromState matters only for
        // INACTIVE.
        switch (peer.getCallState()) {
            case RINGING:
                // An incoming call opens the peer's tab so the user can see and answer it.
                getPeerPanel(peer, true);
                // The ring keeps looping until CallSounds.clear() runs on INACTIVE.
                CallSounds.loop(CallSounds.Sound.RINGING);
                break;
            case BUSY:
                CallSounds.play(CallSounds.Sound.CALL_FAILED);
                break;
            case CONNECTED:
                // The ring or dial tone stops once the call is answered.
                CallSounds.clear();
                break;
            case DIALLING:
                CallSounds.loop(CallSounds.Sound.DIALLING);
                break;
            case INACTIVE:
                // Any looping ring or dial tone is stopped before the end-of-call sound plays.
                CallSounds.clear();
                // A hang-up after CONNECTED sounds CALL_ENDED, and a call that stopped while
                // dialling or ringing sounds CALL_FAILED. Any other previous state plays nothing.
                if (Peer.CallState.CONNECTED.equals(fromState)) {
                    CallSounds.play(CallSounds.Sound.CALL_ENDED);
                } else if (Peer.CallState.DIALLING.equals(fromState) || Peer.CallState.RINGING.equals(fromState)) {
                    CallSounds.play(CallSounds.Sound.CALL_FAILED);
                }
                break;
        }
    }

    /* (non-Javadoc)
     * @see com.jalrelin.voip.PeerListener#peerFound(com.jalrelin.voip.Peer)
     */
    @Override
    public void peerFound(Peer peer) {
        updatePeerList();
        
        // This only refreshes an already open tab, handing it the newly found Peer object.
        // Discovery never opens a tab.
        PeerPanel panel = getPeerPanel(peer, false);
        if (panel != null) {
            panel.setPeer(peer);
        }
    }

    /* (non-Javadoc)
     * @see com.jalrelin.voip.PeerListener#peerLost(com.jalrelin.voip.Peer)
     */
    @Override
    public void peerLost(Peer peer) {
        updatePeerList();
        
        // Losing a peer keeps its tab open and only refreshes the connection status shown in it.
        PeerPanel panel = getPeerPanel(peer, false);
        if (panel != null) {
            panel.updateConnectionStatus();
        }
    }

    /* (non-Javadoc)
     * @see com.jalrelin.voip.PeerListener#peerMessage(com.jalrelin.voip.Peer, java.lang.String)
     */
    @Override
    public void peerMessage(Peer peer, String message) {
        // With create set to true a panel is always returned, so panel cannot be null here.
        PeerPanel panel = getPeerPanel(peer, true);
        panel.appendMessage(message);
        
        // If the window does not have focus, then make a sound
        if (!windowHasFocus) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    
    /**
     * Get the chat panel for a given peer. If no chat panel exists for the
     * peer and the flag is set to true, then a new one is created. Otherwise,
     * <code>null</code> is returned.
     * 
     * @param peer The peer to get the panel for
     * @param create If true and no panel is currently opened for the peer,
     * a new panel will be opened and returned. If false only the existing one
     * will be returned
     * @return The panel for the peer.
     */
    private PeerPanel getPeerPanel(Peer peer, boolean create) {
        // The map is keyed by Peer, so lookups depend on Peer's equals and hashCode.
        PeerPanel panel = chatWindows.get(peer);
        if (panel == null && create) {
            panel = new PeerPanel(peer);
            chatWindows.put(peer, panel);
            tabbedPane.add(peer.getName() + " (" + peer.getIp() + ")", panel);
        }
        return panel;
    }

    /**
     * Update the list of peers
     */
    private void updatePeerList() {
        // The selection is read first because setListData clears it.
        Peer selected = contactList.getSelectedValue();
        List<Peer> currentPeers = Peers.getCurrentPeers();
        contactList.setListData(currentPeers.toArray(new Peer[currentPeers.size()])); // Will lose selection
        // The selection is restored only if the peer is still listed; a lost peer leaves nothing
        // selected.
        if (currentPeers.contains(selected)) {
            // This peer is still detected, so re-select it.
            contactList.setSelectedValue(selected, false);
        }
    }
    
    public static void main(String[] args) {
        // Do any necessary set up
        log.info("Starting up");
        try {
            // If Nimbus cannot be set, the default look and feel stays and start-up continues.
            UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
        } catch (Exception ignored) {
            log.info("Failed to set look and feel");
        }
        
        // If no audio devices, display the wizard
        if (AppConfig.getRecordingDevice() == null || AppConfig.getPlaybackDevice() == null) {
            new SettingsWizardDialog(null).display();
        } else {
            // Start the application
            new Voip2p();
        }
    }
    
}
