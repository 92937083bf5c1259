/*
 * Unchecked exception that only wraps the cause of a failure.
 */
package com.jalrenor.apptrust.client.exception;

public class PackageLinkCreationException extends RuntimeException {
    public PackageLinkCreationException(Throwable cause) {
        super(cause);
    }
}
