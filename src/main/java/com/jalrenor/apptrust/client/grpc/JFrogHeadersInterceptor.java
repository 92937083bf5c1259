/*
 * Adds a fixed User-Agent value and the given service and node ids as metadata to every outgoing
 * gRPC call. The ids are set once per interceptor and reused for each call it starts.
 */
package com.jalrenor.apptrust.client.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

public class JFrogHeadersInterceptor implements ClientInterceptor {

    /**
     * Keys use the ASCII marshaller, so header values must be plain ASCII strings.
     */
    private static final Metadata.Key<String> USER_AGENT_HEADER = Metadata.Key.of("User-Agent", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> SERVICE_ID_HEADER = Metadata.Key.of("X-JFrog-Service-Id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> NODE_ID_HEADER = Metadata.Key.of("X-JFrog-Node-Id", Metadata.ASCII_STRING_MARSHALLER);

    private static final String USER_AGENT_VALUE = "Application-Java-Client";
    private final String nodeId;
    private final String serviceId;

    public JFrogHeadersInterceptor(String nodeId, String serviceId) {
        this.nodeId = nodeId;
        this.serviceId = serviceId;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // Metadata has to be filled before super.start sends it. Metadata.put adds a value
                // instead of replacing one and rejects a null value, so a null serviceId or nodeId
                // fails the call at start.
                headers.put(USER_AGENT_HEADER, USER_AGENT_VALUE);
                headers.put(SERVICE_ID_HEADER, serviceId);
                headers.put(NODE_ID_HEADER, nodeId);
                super.start(responseListener, headers);
            }
        };
    }
}
