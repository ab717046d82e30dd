/*
 * Drives the main window end to end: AppConfig gets a free TCP port, no local-network scan and a
 * nickname before Voip2p is built on the event thread. A connected peer then sends chat messages,
 * and the test polls the Swing components until they show up. It checks that the first message
 * opens a chat tab and that a later message from the same peer reuses that tab.
 */
package com.jalrelin.voip.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrelin.voip.Peer;
import com.jalrelin.voip.TestSupport;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

class Voip2pTest {

    @Test
    void messageFromAPeerIsShownInItsChatTab() throws Exception {
        // Uses a port that is free right now for the window's TCP setting, so the test does not
        // depend on any fixed port being free.
        AppConfig.setTcpPort(TestSupport.freePort());
        AppConfig.setScanLocalNetwork(false);
        AppConfig.setNickname("Alice");
        Voip2p window = TestSupport.onEdt(Voip2p::new);
        JTabbedPane tabs = TestSupport.find(window.getContentPane(), JTabbedPane.class).get(0);
        Peer[] peers = TestSupport.connectedPeers();

        peers[0].sendMessage("hello Bob\nsecond line");
        TestSupport.waitFor("a chat tab", () -> tabs.getTabCount() == 1);
        JTextPane history = TestSupport.find(tabs, JTextPane.class).get(0);
        // History lines take the form "<nick> text" plus a newline, and the embedded newline of a
        // multi-line message is kept as sent.
        TestSupport.waitFor("the message", () -> text(history).contains("<Alice> hello Bob\nsecond line\n"));

        // The same peer's next message goes to the tab that is already open
        peers[0].sendMessage("third line");
        TestSupport.waitFor("the next message", () -> text(history).contains("<Alice> third line\n"));
        assertEquals(1, tabs.getTabCount());
    }

    /**
     * Reads the whole document text. The range 0 to length is always valid, and the checked
     * exception is wrapped so the method can be called inside the waitFor lambdas.
     */
    private static String text(JTextPane pane) {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }
}
