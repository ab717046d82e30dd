package com.jalrelin.voip.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Defines a panel which can use GridBagLayout, but requires fewer lines of code
 * to do so.
 */
public class XPanel extends JPanel {
    private final GridBagLayout gridBagLayout = new GridBagLayout();
    private final GridBagConstraints gridBagConstraints = new GridBagConstraints();

    public XPanel() {
        setLayout(gridBagLayout);
    }

    /**
     * Adds the component to the parent just as you would have done using
     * GridBagLayout, while setting the appropriate weights. The component will
     * not stretch to fill the space.
     *
     * @param c
     * @param gridx
     * @param gridy
     */
    public void add(Component c, int gridx, int gridy) {
        add(c, gridx, gridy, GridBagConstraints.NONE, 1, 1, GridBagConstraints.CENTER);
    }

    /**
     * Component will stretch to fill the width but will not be stretched in
     * height.
     *
     * @param c
     * @param gridx
     * @param gridy
     */
    public void addFillX(Component c, int gridx, int gridy) {
        add(c, gridx, gridy, GridBagConstraints.HORIZONTAL, 1, 1, GridBagConstraints.CENTER);
    }

    /**
     * Component will stretch to fill the width of the specified number of
     * columns and rows, but will not be stretched in height.
     *
     * @param c
     * @param gridx
     * @param gridy
     * @param gridwidth
     * @param gridheight
     */
    public void addFillX(Component c, int gridx, int gridy, int gridwidth, int gridheight) {
        add(c, gridx, gridy, GridBagConstraints.HORIZONTAL, gridwidth, gridheight, GridBagConstraints.CENTER);
    }

    /**
     * Component will stretch to fill the height but will not be stretched in
     * width.
     *
     * @param c
     * @param gridx
     * @param gridy
     */
    public void addFillY(Component c, int gridx, int gridy) {
        add(c, gridx, gridy, GridBagConstraints.VERTICAL, 1, 1, GridBagConstraints.CENTER);
    }

    /**
     * Component will stretch to fill the height of the specified number of
     * columns and rows, but will not be stretched in width.
     *
     * @param c
     * @param gridx
     * @param gridy
     * @param gridwidth
     * @param gridheight
     */
    public void addFillY(Component c, int gridx, int gridy, int gridwidth, int gridheight) {
        add(c, gridx, gridy, GridBagConstraints.VERTICAL, gridwidth, gridheight, GridBagConstraints.CENTER);
    }

    /**
     * Component will stretch in height and width to fill the given space.
     *
     * @param c
     * @param gridx
     * @param gridy
     */
    public void addFillXY(Component c, int gridx, int gridy) {
        add(c, gridx, gridy, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.CENTER);
    }

    /**
     * Component will stretch in height and width to fill the given number of
     * columns and rows.
     *
     * @param c
     * @param gridx
     * @param gridy
     * @param gridwidth
     * @param gridheight
     */
    public void addFillXY(Component c, int gridx, int gridy, int gridwidth, int gridheight) {
        add(c, gridx, gridy, GridBagConstraints.BOTH, gridwidth, gridheight, GridBagConstraints.CENTER);
    }

    /**
     * Adds the component to the parent just as you would have done using
     * GridBagLayout, while setting the appropriate weights. The component will
     * not stretch to fill the space.
     *
     * @param c
     * @param gridx
     * @param gridy
     * @param anchor
     */
    public void add(Component c, int gridx, int gridy, int anchor) {
        add(c, gridx, gridy, GridBagConstraints.NONE, 1, 1, anchor);
    }

    /**
     * Adds the component to the parent just as you would have done using
     * GridBagLayout, while setting the appropriate weights. The component will
     * not stretch to fill the space. It will be centered in the gridbag cell.
     *
     * @param c
     * @param gridx
     * @param gridy
     * @param gridwidth
     * @param gridheight
     */
    public void add(Component c, int gridx, int gridy, int gridwidth, int gridheight) {
        add(c, gridx, gridy, GridBagConstraints.NONE, gridwidth, gridheight, GridBagConstraints.CENTER);
    }

    /**
     * Adds the component to the parent just as you would have done using
     * GridBagLayout, while setting the appropriate weights. The component will
     * stretch according to fill and be centered in the gridbag cell.
     *
     * @param c
     * @param gridx
     * @param gridy
     * @param fill
     * @param gridwidth
     * @param gridheight
     */
    public void add(Component c, int gridx, int gridy, int fill, int gridwidth, int gridheight) {
        add(c, gridx, gridy, fill, gridwidth, gridheight, GridBagConstraints.CENTER);
    }

    /**
     * Adds the component to the parent just as you would have done using
     * GridBagLayout, while setting weights that match the fill direction.
     *
     * @param c
     * @param gridx
     * @param gridy
     * @param fill
     * @param gridwidth
     * @param gridheight
     * @param anchor
     */
    public void add(Component c, int gridx, int gridy, int fill, int gridwidth, int gridheight, int anchor) {
        if (fill == GridBagConstraints.HORIZONTAL) {
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 0.0;
        } else if (fill == GridBagConstraints.VERTICAL) {
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.weighty = 1.0;
        } else if (fill == GridBagConstraints.BOTH) {
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
        } else {
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.weighty = 0.0;
        }

        gridBagConstraints.gridx = gridx;
        gridBagConstraints.gridy = gridy;
        gridBagConstraints.gridwidth = gridwidth;
        gridBagConstraints.gridheight = gridheight;
        gridBagConstraints.fill = fill;
        gridBagConstraints.anchor = anchor;

        gridBagLayout.setConstraints(c, gridBagConstraints);
        super.add(c);
    }
}
