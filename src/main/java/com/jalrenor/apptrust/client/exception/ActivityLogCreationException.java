/*
 * Unchecked exception that only wraps the cause of a failure.
 */
package com.jalrenor.apptrust.client.exception;

public class ActivityLogCreationException extends RuntimeException {
    public ActivityLogCreationException(Throwable cause) {
        super(cause);
    }
}
