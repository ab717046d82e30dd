package com.jalrelin.voip.util;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field which refuses any edit, typed, pasted or set, that would make its text longer than
 * the given number of characters.
 */
public class LengthLimitedTextField extends JTextField {
    private final int maxLength;

    public LengthLimitedTextField(int maxLength) {
        super(maxLength);
        this.maxLength = maxLength;
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException {
                replace(fb, offset, 0, text, attrs);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                String current = fb.getDocument().getText(0, fb.getDocument().getLength());
                String result = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
                if (isAllowed(result)) {
                    super.replace(fb, offset, length, text, attrs);
                } else {
                    UIManager.getLookAndFeel().provideErrorFeedback(LengthLimitedTextField.this);
                }
            }
        });
    }

    /**
     * Returns whether the field may hold the given text.
     *
     * @param text
     * @return
     */
    protected boolean isAllowed(String text) {
        return text.length() <= maxLength;
    }
}
