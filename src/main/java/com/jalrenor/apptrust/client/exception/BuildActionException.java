/*
 * Unchecked exception carrying a message together with its cause.
 */
package com.jalrenor.apptrust.client.exception;

public class BuildActionException extends RuntimeException {
    public BuildActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
