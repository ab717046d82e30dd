/*
 * Builds the about box as a single column of a logo, a one-line description, the version, an
 * author line and a clickable link, each placed on the next row through XPanel's add. Clicking the
 * link opens it in the default browser when the desktop API is supported, and any failure to open
 * it is ignored.
 */
package com.jalrelin.voip.ui;

import com.jalrelin.voip.util.Util;
import com.jalrelin.voip.util.XPanel;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class AboutPanel extends XPanel {
    
    public AboutPanel() {
        ImageIcon image = new ImageIcon(Util.getImage("/images/voip2p_logo_128_trans.png"));
        // y is advanced after each add, so every label lands on its own row.
        int y = 0;
        add(new JLabel(image), 0, y++, 10);
        add(new JLabel("Voip2p - simple peer-to-peer voice chat for your LAN."), 0, y++);
        // A blank label serves as a spacer row.
        add(new JLabel(" "), 0, y++);
        add(new JLabel("Version " + Voip2p.APP_VERSION), 0, y++, 10);
        add(new JLabel(" "), 0, y++);
        add(new JLabel("Jordan Sample"), 0, y++, 10);
        // Declared final so the anonymous mouse listener can capture it.
        final String url = "http://voip2p.example/";
        JLabel urlLabel = new JLabel("<html><a href='http://voip2p.example/'>http://voip2p.example/</a></html>");
        urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        urlLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // On platforms without desktop support a click does nothing, and exceptions from
                // browse are swallowed.
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(new URI(url));
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        });
        add(urlLabel, 0, y++, 10);
    }

}
