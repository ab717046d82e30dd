package com.jalrelin.voip.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSplitPane;

/** Just like a standard decent JSplitPane, but
 * preserves the ratio between the two sides'
 * heights, so it takes into account any height
 * changes instead of simply adding/removing
 * differences to/from the left part of the
 * bottom component. 
 */

public class XSplitPane extends JSplitPane {

    /**
     * True while layout, painting or resizing moves the divider, so those moves do not overwrite
     * the stored ratio.
     */
    private boolean ignoreDividerLocationChange = false;
    private boolean painted;
    /** Negative while no ratio is known, so that the split pane places the divider itself. */
    private double dividerRatio = -1;

    public XSplitPane(int orientation) {
        super(orientation);
    }

    public XSplitPane(int splitType, Component left, Component right) {
        super(splitType, left, right);
        setContinuousLayout(true);
    }

    /**
     * Stores the ratio directly; the flag stops the integer overload called by the superclass from
     * recomputing it.
     */
    public void setDividerLocation(double proportionalLocation) {
        dividerRatio = proportionalLocation;
        ignoreDividerLocationChange = true;
        super.setDividerLocation(proportionalLocation);
        ignoreDividerLocationChange = false;
    }


    /** Records the new ratio only when the location is set from outside, not by the methods below. */
    public void setDividerLocation(int location) {
        super.setDividerLocation(location);
        // For example, location 150 at height 600 gives 0.25. At a height of 0 no ratio can be
        // worked out, so the location is kept as it is given.
        if (!ignoreDividerLocationChange) dividerRatio = getHeight() > 0 ? (double) location / getHeight() : -1;
    }

    public void doLayout() {
        ignoreDividerLocationChange = true;
        super.doLayout();
        repositionDivider();
        ignoreDividerLocationChange = false;
    }

    public void paint(Graphics g) {
        ignoreDividerLocationChange = true;
        super.paint(g);
        // Repositions once on the first paint, when the real height is known.
        if (!painted) {
            painted = true;
            repositionDivider();
        }
        ignoreDividerLocationChange = false;
    }

    public void setSize(Dimension d) {
        ignoreDividerLocationChange = true;
        super.setSize(d);
        repositionDivider();
        ignoreDividerLocationChange = false;
    }
   
    public void setSize(int width, int height) {
        ignoreDividerLocationChange = true;
        super.setSize(width, height);
        repositionDivider();
        ignoreDividerLocationChange = false;
    }
    
    private void repositionDivider() {
        // The cast truncates: 0.25 of a height of 803 gives 200.
        if (dividerRatio >= 0) setDividerLocation((int) (dividerRatio * getHeight()));
    }
    
}
