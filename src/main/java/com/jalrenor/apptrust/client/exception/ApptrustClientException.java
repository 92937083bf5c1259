package com.jalrenor.apptrust.client.exception;

/**
 * Unchecked failure of a client call, such as a non-success HTTP response or a token that could not be made.
 */
public class ApptrustClientException extends RuntimeException {
    public ApptrustClientException(String message) {
        super(message);
    }

    public ApptrustClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
