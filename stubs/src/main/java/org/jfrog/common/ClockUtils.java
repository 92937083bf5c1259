/*
 * Stand-in for the outside org.jfrog.common library (not available here): the system clock.
 */
package org.jfrog.common;

public final class ClockUtils {
    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
