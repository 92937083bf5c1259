/*
 * Stand-in for the outside org.jfrog.common library (not available here): runs a Retryable on
 * another thread, trying again after each RetryException, up to the options' number of retries with
 * their interval between tries. The last RetryException, or any other exception, completes the future
 * exceptionally.
 */
package org.jfrog.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.Builder;
import lombok.Value;

public final class ExecutionUtils {
    private ExecutionUtils() {
    }

    public static <T> CompletableFuture<T> retry(Retryable<T> retryable, RetryOptions options) {
        return CompletableFuture.supplyAsync(() -> {
            for (int retry = 0; ; retry++) {
                try {
                    return retryable.tryExecute();
                } catch (RetryException e) {
                    if (retry >= options.getNumberOfRetries()) {
                        throw new CompletionException(e);
                    }
                }
                try {
                    Thread.sleep(options.getIntervalMillis());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CompletionException(e);
                }
            }
        });
    }

    /**
     * numberOfRetries counts the tries after the first one.
     */
    @Value
    @Builder
    public static class RetryOptions {
        int numberOfRetries;
        long intervalMillis;
    }
}
