/*
 * Stand-in for the outside org.jfrog.common library (not available here): the failure that makes
 * ExecutionUtils.retry try again.
 */
package org.jfrog.common;

public class RetryException extends Exception {
    public RetryException(String message) {
        super(message);
    }
}
