/*
 * Chat window for one peer: a vertical split with the styled, auto-scrolling history above and the
 * message input below, and a status label with CallButtons underneath. Enter sends the trimmed
 * input to the peer and echoes it into the history, while Shift+Enter inserts a newline. Each
 * history entry starts with a time, and a date separator is added whenever the calendar day
 * differs from that of the previous entry. updateConnectionStatus enables the input only while the
 * peer is connected and logs Connected or Disconnected on each change. The constructor calls
 * isConnected on the peer, so the peer must not be null.
 */
package com.jalrelin.voip.ui;

import com.jalrelin.voip.Peer;
import com.jalrelin.voip.util.AutoScrollPane;
import com.jalrelin.voip.util.XPanel;
import com.jalrelin.voip.util.XSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/*
 * Peer dialog panel
 */
public class PeerPanel extends XPanel {
    
    /**
     * Gray for dates and info lines, bold dark blue for the local nickname, bold orange for the
     * peer's name, and plain style for message text.
     */
    private static final SimpleAttributeSet DATE_STYLE = new SimpleAttributeSet();
    private static final SimpleAttributeSet USER_NAME_STYLE;
    private static final SimpleAttributeSet PEER_NAME_STYLE;
    private static final SimpleAttributeSet INFO_TEXT_STYLE;
    private static final SimpleAttributeSet MESSAGE_TEXT_STYLE;
    static {
        StyleConstants.setForeground(DATE_STYLE, new Color(120, 120, 120));
        USER_NAME_STYLE = new SimpleAttributeSet();
        StyleConstants.setForeground(USER_NAME_STYLE, new Color(0, 0, 80));
        StyleConstants.setBold(USER_NAME_STYLE, true);
        PEER_NAME_STYLE = new SimpleAttributeSet();
        StyleConstants.setForeground(PEER_NAME_STYLE, new Color(250, 120, 0));
        StyleConstants.setBold(PEER_NAME_STYLE, true);
        INFO_TEXT_STYLE = new SimpleAttributeSet();
        StyleConstants.setForeground(INFO_TEXT_STYLE, new Color(120, 120, 120));
        StyleConstants.setBold(INFO_TEXT_STYLE, true);
        MESSAGE_TEXT_STYLE = new SimpleAttributeSet();
    }
    
    private Peer peer;
    private final JTextPane display = new JTextPane();
    /**
     * Keeps the timestamp, name and text of one entry together when entries arrive from different
     * threads.
     */
    private final Object DISPLAY_LOCK = new Object();
    /**
     * Used only through appendTimestamp, whose callers all hold DISPLAY_LOCK.
     */
    private final SimpleDateFormat
            dateFormat = new SimpleDateFormat("dd MMM yyyy"),
            timeFormat = new SimpleDateFormat("HH:mm:ss");
    private final JTextArea input = new JTextArea();
    private final CallButtons callButtons = new CallButtons();
    private final JLabel statusLabel = new JLabel(" ");
    /**
     * Starts false, so the first update with a connected peer logs "Connected".
     */
    private boolean connected = false;
    /**
     * Zero is the epoch, so the first timestamp is preceded by a date line.
     */
    private long lastMessageTime = 0L;
    
    public PeerPanel(Peer peer) {
        // Runs before the layout is built; display, input and callButtons already exist as field
        // initializers.
        setPeer(peer);
        
        display.setEditable(false);
        
        XSplitPane splitter = new XSplitPane(JSplitPane.VERTICAL_SPLIT);
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(new JLabel("Chat history"), BorderLayout.NORTH);
        topPanel.add(new AutoScrollPane(display, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        splitter.setTopComponent(topPanel);
        
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(new JLabel("Message to send"), BorderLayout.NORTH);
        bottomPanel.add(new JScrollPane(input, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        splitter.setBottomComponent(bottomPanel);        
        
        addFillXY(splitter, 0, 0, 2, 1);

        addFillX(statusLabel, 0, 1);
        add(callButtons, 1, 1);
        
        splitter.setDividerLocation(0.5);
        
        input.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Consuming the event stops the text area from inserting its own newline, so
                    // Shift+Enter appends one explicitly.
                    e.consume();
                    if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
                        input.append("\n");
                    }
                    else {
                        // Trimming turns "  hi \n" into "hi"; input that is only whitespace sends
                        // nothing and is left in place.
                        String message = input.getText().trim();
                        if (message != null && message.length() > 0) {
                            // The text is sent to the peer before it is echoed, and the input is
                            // cleared only after a send.
                            peer.sendMessage(message);
                            appendUserMessage(message);
                            input.setText("");
                        }
                    }
                }
            }
        });
    }

    public void setStatus(String status) {
        // The leading space pads the text; the initial " " gives the label its height before any
        // status is set.
        statusLabel.setText(" " + status);
    }
    
    /*
     * Append message from peer
     */
    public void appendMessage(String message) {
        synchronized (DISPLAY_LOCK) {
            appendTimestamp();
            append("<", MESSAGE_TEXT_STYLE);
            append(peer.getName(), PEER_NAME_STYLE);
            append("> " + message + "\n", MESSAGE_TEXT_STYLE);
        }
    }
    
    /*
     * Append message from us (the local user)
     */
    private void appendUserMessage(String message) {
        synchronized (DISPLAY_LOCK) {
            appendTimestamp();
            append("<", MESSAGE_TEXT_STYLE);
            append(AppConfig.getNickname(), USER_NAME_STYLE);
            append("> " + message + "\n", MESSAGE_TEXT_STYLE);
        }
    }
    
    public void appendInfoMessage(String message) {
        synchronized (DISPLAY_LOCK) {
            appendTimestamp();
            append(message + "\n", INFO_TEXT_STYLE);
        }
    }
    
    private void appendTimestamp() {
        Calendar cal = GregorianCalendar.getInstance();
        Date now = cal.getTime();
        // Builds a day key as year*1000 + day of year, e.g. day 45 gives a key ending in 045;
        // because DAY_OF_YEAR is at most 366, no two days share a key.
        int currentDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
        
        // Show "new date" line if the date changed
        cal.setTimeInMillis(lastMessageTime);
        int lastDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
        if (currentDay != lastDay) {
            append("-------- " + dateFormat.format(now) + " --------\n", DATE_STYLE);
        }
        
        // Show the message time
        append(timeFormat.format(now) + ": ", DATE_STYLE);
        
        // Stored so the next entry compares its day against this one.
        lastMessageTime = now.getTime();
    }
    
    /*
     * Append string to a text pane with a selected style
     */
    private void append(String text, SimpleAttributeSet style) {
        Document doc = display.getDocument();
        try {
            // Inserting at getLength() appends to the end; BadLocationException is ignored.
            doc.insertString(doc.getLength(), text, style);
        }
        catch(BadLocationException ignored) {}
    }
        
    /**
     * Also points the call buttons at the new peer and reapplies the connection state.
     */
    public void setPeer(Peer peer) {
        this.peer = peer;
        callButtons.setPeer(peer);
        updateConnectionStatus();
    }
    
    public Peer getPeer() {
        return peer;
    }
    
    public void updateConnectionStatus() {
        // Acts only on a change: repeated calls in the same state print nothing and just reapply
        // the input's enabled state.
        boolean wasConnected = connected;
        connected = peer.isConnected();
        input.setEnabled(connected);
        
        // Print connected/disconnected status to the chat history when the connection state changes
        if (wasConnected && !connected) {
            appendInfoMessage("Disconnected");
        }
        else if (!wasConnected && connected) {
            appendInfoMessage("Connected");
        }
    }
    
}
