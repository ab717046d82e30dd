/*
 * Adds each tab with a custom header holding its title and a scaled close icon; clicking the icon
 * removes that tab's component, then notifies every registered TabCloseListener in the order it
 * was added.
 */
package com.jalrelin.voip.util;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/** Tabs with close buttons */

public class XTabbedPane extends JTabbedPane {

    private final List<TabCloseListener> listeners = new ArrayList<>();

    @Override
    public void addTab(String title, final Component component) {
        super.addTab(title, component);
        // super.addTab must run first so that indexOfComponent can find the new tab and its header
        // can be replaced.
        setTabComponentAt(indexOfComponent(component), getTabLabel(component, title));
    }

    private JPanel getTabLabel(final Component component, String title) {
        final XPanel panel = new XPanel();
        panel.setBorder(new EmptyBorder(5, 0, 0, 0));
        panel.setOpaque(false);

        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(new JButton().getFont());
        // The square icon's side is the larger of the width of "X" and the line height in the
        // default button font, so it is never shorter than a line of text.
        int size = Math.max(fm.stringWidth("X"), fm.getHeight());
        Image image = Util.getImage("/images/close.png");
        image = image.getScaledInstance(size, size, Image.SCALE_SMOOTH);
        final JButton closeButton = new JButton(null, new ImageIcon(image));
        closeButton.setBorder(new EmptyBorder(0, 5, 0, 0));
        closeButton.setContentAreaFilled(false); 
        closeButton.setOpaque(false);
        closeButton.setToolTipText("Close");
        panel.add(closeButton, 1, 0);

        JLabel label = new JLabel(title);
        panel.addFillX(label, 0, 0);

        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The tab is removed before any listener runs, so in tabClosed the component is no
                // longer in this pane.
                remove(component); 
                for (TabCloseListener listener : listeners) {
                    listener.tabClosed(component);
                }
            }
        });

        return panel;
    }

    public void addListener(TabCloseListener listener) {
        // Duplicates are not checked: a listener added twice is notified twice, and one
        // removeListener call drops only one entry.
        listeners.add(listener);
    }

    public void removeListener(TabCloseListener listener) {
        listeners.remove(listener);
    }

    /** Notified when a tab is closed with its close button. */

    public interface TabCloseListener {
        void tabClosed(Component component);
    }

}
