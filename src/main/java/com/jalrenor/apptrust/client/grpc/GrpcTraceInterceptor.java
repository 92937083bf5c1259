/*
 * Puts one trace id, fixed when the interceptor is built, into the uber-trace-id metadata of every
 * call that passes through it. To send a different trace id you need a different interceptor
 * instance.
 */
package com.jalrenor.apptrust.client.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds the trace id to every gRPC call.
 */
public class GrpcTraceInterceptor implements ClientInterceptor {
    private static final Metadata.Key<String> TRACE_ID_HEADER = Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * This is read on every call, unlike the tenant interceptor, which asks its provider each time
     * a call starts.
     */
    private final String traceId;

    public GrpcTraceInterceptor(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // A null or blank trace id leaves the header off.
                if (StringUtils.isNotBlank(traceId)) {
                    headers.put(TRACE_ID_HEADER, traceId);
                }
                // The call is delegated only after the header is added, so the header goes out
                // with the call's start.
                super.start(responseListener, headers);
            }
        };
    }
}
