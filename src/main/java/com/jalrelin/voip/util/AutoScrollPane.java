package com.jalrelin.voip.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Subclass of JScrollPane which keeps the viewport at the end (bottom) of the
 * viewed component EXCEPT if the user has scrolled it to somewhere else.
 */
public final class AutoScrollPane extends JScrollPane implements ChangeListener {
    private int oldSize = Integer.MIN_VALUE;
    private boolean atEnd = true;
    private final Point point = new Point(0, 0);

    public AutoScrollPane(Component c) {
        super(c);
        getViewport().addChangeListener(this);
    }

    public AutoScrollPane(Component c, int vsbPolicy, int hsbPolicy) {
        super(c, vsbPolicy, hsbPolicy);
        getViewport().addChangeListener(this);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JViewport vp = getViewport();
        int h = vp.getViewSize().height;
        if (h != oldSize) {
            if (atEnd) {
                // scroll to end
                point.x = 0;
                point.y = h;
                vp.setViewPosition(point);
            }
            oldSize = h;
        } else {
            // user scrolled, check if end is visible
            atEnd = (vp.getViewPosition().y + vp.getExtentSize().height) >= vp.getView().getHeight();
        }
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        scrollEndLater();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        scrollEndLater();
    }

    @Override
    public void setBounds(Rectangle r) {
        super.setBounds(r);
        scrollEndLater();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        scrollEndLater();
    }

    /**
     * Scrolls up to the top of the content.
     */
    public void scrollHome() {
        JViewport vp = getViewport();
        vp.setViewPosition(new Point(0, 0));
    }

    /**
     * Scrolls down to the end of the content.
     */
    public void scrollEnd() {
        JViewport vp = getViewport();
        int dy = vp.getExtentSize().height;
        Point p = new Point(0, vp.getView().getHeight() - dy);
        vp.setViewPosition(p);
    }

    /**
     * Negative delta = page up, positive delta = page down.
     *
     * @param delta
     */
    public void scrollPages(int delta) {
        JViewport vp = getViewport();
        int dy = vp.getExtentSize().height;
        Point p = vp.getViewPosition();
        p.y += dy * delta;
        p.y = Math.min(Math.max(p.y, 0), vp.getView().getHeight() - dy);
        vp.setViewPosition(p);
    }

    /**
     * Instead of stateChanged event, scroll is done in invokeLater, in order
     * for call to work even before instance has been displayed.
     */
    private void scrollEndLater() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrollEnd();
            }
        });
    }
}
