/*
 * Runs a gRPC call through the ExecutionUtils retry helper and blocks until the helper gives up or
 * succeeds. Failures are turned into RetryException, the type fed to the helper. A flag picks the
 * mode: either only UNAUTHENTICATED errors are converted, or every non-OK status is. When the
 * helper's future fails or the wait is interrupted, the caller gets RetryFailedException carrying
 * only the message.
 */
package com.jalrenor.apptrust.client.grpc;

import com.jalrenor.apptrust.client.exception.RetryFailedException;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jfrog.common.ExecutionUtils;
import org.jfrog.common.RetryException;
import org.jfrog.common.Retryable;

public class GrpcRetryableCallSupplier {
    private GrpcRetryableCallSupplier() {
    }

    public static <T> T executeWithRetry(ExecutionUtils.RetryOptions retryOptions, boolean retryOnlyOnAuthenticationError, String authority, Callable<T> retryableCallable) throws RetryFailedException {
        // Convert the callable to a Retryable that throws RetryException in case of failure to allow retry mechanism.
        Retryable<T> retryableWithErrorHandling = () -> {
            try {
                // Exceptions other than StatusRuntimeException become RetryException with just
                // their message, so the cause and its stack trace are dropped.
                return retryableCallable.call();
            } catch (StatusRuntimeException e) {
                // In authentication-only mode any status other than UNAUTHENTICATED is rethrown
                // unchanged, not converted into RetryException.
                if (retryOnlyOnAuthenticationError) {
                    return handleStatusUnauthenticatedException(e, authority);
                }
                return handleStatusRuntimeException(e, authority);
            } catch (Exception ex) {
                throw new RetryException(ex.getMessage());
            }
        };

        try {
            // get blocks the calling thread until the retry future completes; a failure after the
            // last attempt shows up as ExecutionException.
            return ExecutionUtils.retry(retryableWithErrorHandling, retryOptions).get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new RetryFailedException(ex.getMessage());
        }
    }

    private static <T> T handleStatusUnauthenticatedException(StatusRuntimeException e, String authority) throws RetryException {
        Status status = e.getStatus();
        // For UNAUTHENTICATED the message is "Server authentication error occurred. " followed by
        // the target, code, description and error text.
        if (status.getCode() == Status.Code.UNAUTHENTICATED) {
            throw new RetryException("Server authentication error occurred. " + getGrpcInfo(status, e.getMessage(), authority));
        }
        // Rethrow default
        throw e;
    }

    private static <T> T handleStatusRuntimeException(StatusRuntimeException e, String authority) throws RetryException {
        var status = e.getStatus();
        switch (status.getCode()) {
            // OK carries no error, so it is rethrown as-is and not converted.
            case OK:
                throw e;
            case UNAVAILABLE:
                throw new RetryException("Can't reach server, " + getGrpcInfo(status, e.getMessage(), authority));
            case UNIMPLEMENTED:
            case DEADLINE_EXCEEDED:
            case UNAUTHENTICATED:
            // All remaining codes, including the default branch, also become RetryException; the
            // branches differ only in the message prefix.
            case NOT_FOUND:
                // If status is 'UNIMPLEMENTED' / 'DEADLINE_EXCEEDED' / 'UNAUTHENTICATED' / 'NOT_FOUND' - throws RetryException
                throw new RetryException("Server responded with an invalid status, " + getGrpcInfo(status, e.getMessage(), authority));
            default:
                // For example, INTERNAL from target "host:80" yields "Server returned an error,
                // [host:80]. Status code: [INTERNAL]. Description [...]. Err [...]".
                throw new RetryException("Server returned an error, " + getGrpcInfo(status, e.getMessage(), authority));
        }
    }

    /**
     * Util for gRPC error messages
     *
     * @param status     gRPC status
     * @param errMessage error message if exists
     * @param target     target endpoint
     * @return error message
     */
    private static String getGrpcInfo(Status status, String errMessage, String target) {
        // A null description or message is printed as the text "null" by String.format.
        return String.format("[%s]. Status code: [%s]. Description [%s]. Err [%s]", target, status.getCode(), status.getDescription(), errMessage);
    }
}
