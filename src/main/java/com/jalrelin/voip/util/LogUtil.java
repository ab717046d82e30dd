package com.jalrelin.voip.util;

import java.util.logging.Logger;

/**
 * Logging-related utility methods.
 */
public final class LogUtil {
    private LogUtil() {
    }

    /**
     * Returns the logger named after the given class.
     *
     * @param type
     * @return
     */
    public static Logger get(Class<?> type) {
        return Logger.getLogger(type.getName());
    }
}
