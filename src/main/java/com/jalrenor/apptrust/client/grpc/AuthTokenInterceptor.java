package com.jalrenor.apptrust.client.grpc;

import com.jalrenor.apptrust.client.token.TokenHolder;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import lombok.extern.slf4j.Slf4j;

/**
 * This interceptor adds to each request an authorization header to the request.
 */
@Slf4j
public class AuthTokenInterceptor implements ClientInterceptor {
    /**
     * gRPC metadata keys are lowercase; the ASCII marshaller sends the value as plain text.
     */
    private static final String AUTHORIZATION = "authorization";
    public static final Metadata.Key<String>
            JF_TOKEN_AUTHORIZATION_KEY = Metadata.Key.of(AUTHORIZATION, Metadata.ASCII_STRING_MARSHALLER);

    private final TokenHolder tokenHolder;

    public AuthTokenInterceptor(TokenHolder tokenHolder) {
        this.tokenHolder = tokenHolder;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        // The token is read in start(), once per call, so each call carries the token that is
        // current when it starts.
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                // Get an authorization token
                String curAuthToken = tokenHolder.getAuthToken();
                // Place the token in the headers
                headers.put(JF_TOKEN_AUTHORIZATION_KEY, "Bearer " + curAuthToken);


                // Set the listener, so that we can regenerate the token when it is invalid
                ForwardingClientCallListener.SimpleForwardingClientCallListener<R>
                        unauthorizedTokenListener =
                        new ForwardingClientCallListener.SimpleForwardingClientCallListener<>(responseListener) {
                            /**
                             * Called when the response observer is closed, allowing to regenerate the token when it is invalid.
                             * @param status - gRPC status.
                             * @param trailers – metadata
                             */
                            @Override
                            public void onClose(Status status, Metadata trailers) {
                                // Was the status unauthenticated?
                                if (status.getCode() == Status.Code.UNAUTHENTICATED) {
                                    // Try to recreate the token if it is compatible with the current auth token
                                    try {
                                        // Passes the token this call sent, not the holder's latest
                                        // one. The failed call itself is not retried here; only
                                        // later calls pick up the new token.
                                        tokenHolder.recreateToken(curAuthToken);
                                    } catch (Exception ex) {
                                        // A failure to recreate is logged and swallowed so that
                                        // the original status still reaches the caller.
                                        log.error("Failed on recreating the auth token for gRPC request", ex);
                                    }
                                }
                                // Always forwarded, so the caller sees UNAUTHENTICATED unchanged
                                // even after a recreate.
                                delegate().onClose(status, trailers);
                            }
                        };
                // Must start with the wrapping listener, or onClose would never see the status.
                super.start(unauthorizedTokenListener, headers);
            }
        };
    }
}
