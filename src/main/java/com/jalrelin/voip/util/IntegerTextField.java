package com.jalrelin.voip.util;

/**
 * Text field which accepts digits only, and refuses any edit that would take its value past the
 * maximum.
 */
public class IntegerTextField extends LengthLimitedTextField {
    private final int min;
    private final int max;

    public IntegerTextField(int min, int max) {
        super(String.valueOf(max).length());
        this.min = min;
        this.max = max;
    }

    @Override
    protected boolean isAllowed(String text) {
        return super.isAllowed(text) && text.matches("[0-9]*")
                && (text.isEmpty() || Integer.parseInt(text) <= max);
    }

    /**
     * Returns the value; an empty field gives a value below the minimum, so that any range check
     * fails.
     *
     * @return
     */
    public int getIntValue() {
        String text = getText();
        return text.isEmpty() ? min - 1 : Integer.parseInt(text);
    }

    public void setIntValue(int value) {
        setText(String.valueOf(value));
    }
}
