/*
 * Pairs an immutable message text with an optional field object, both set once in a constructor.
 */
package com.jalrelin.voip.util;

public final class ValidationError {
    private final String text;
    /**
     * Null when built with the text-only constructor.
     */
    private final Object field;

    public ValidationError(String text) {
        this(text, null);
    }

    public ValidationError(String text, Object field) {
        this.text = text;
        this.field = field;
    }

    public Object getField() {
        return this.field;
    }

    public String getText() {
        return this.text;
    }
}
