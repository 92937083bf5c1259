/*
 * Stand-in for the outside org.jfrog.common library (not available here): one try of a retried
 * action; a RetryException asks for another try.
 */
package org.jfrog.common;

@FunctionalInterface
public interface Retryable<T> {
    T tryExecute() throws RetryException;
}
