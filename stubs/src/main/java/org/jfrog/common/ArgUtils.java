/*
 * Stand-in for the outside org.jfrog.common library (not available here): the argument checks the
 * client calls, each throwing IllegalArgumentException with the given message.
 */
package org.jfrog.common;

import org.apache.commons.lang3.StringUtils;

public final class ArgUtils {
    private ArgUtils() {
    }

    public static void requireNonNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireNonBlank(String value, String message) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requirePositive(long value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
    }
}
