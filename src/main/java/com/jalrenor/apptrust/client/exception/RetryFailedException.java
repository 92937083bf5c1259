package com.jalrenor.apptrust.client.exception;

/**
 * Checked, thrown when a retried call has failed for good.
 */
public class RetryFailedException extends Exception {
    public RetryFailedException(String message) {
        super(message);
    }
}
