/*
 * Stacks three borders by nesting a CompoundBorder of middle and inner inside the outer border.
 */
package com.jalrelin.voip.util;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class LayeredBorder extends CompoundBorder {
    public LayeredBorder(Border outer, Border middle, Border inner) {
        super(outer, new CompoundBorder(middle, inner));
    }

}
