/*
 * Adds the current tenant id as gRPC metadata to each outgoing call. The provider is asked for the
 * id when each call starts, not when the interceptor is built, so a single interceptor on a
 * channel follows whichever tenant is current for that call.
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
import org.jfrog.access.multitenant.TenantContextProvider;

/**
 * JFrog tenant ID interceptor for gRPC calls.
 */
public class GrpcTenantIdInterceptor implements ClientInterceptor {
    /**
     * The header name matches the one the HTTP client sends, and the ASCII marshaller sends the
     * value as plain text.
     */
    private static final Metadata.Key<String> TENANT_ID_HEADER = Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * May be null, and then no call gets a tenant header.
     */
    private final TenantContextProvider tenantContextProvider;

    public GrpcTenantIdInterceptor(TenantContextProvider tenantContextProvider) {
        this.tenantContextProvider = tenantContextProvider;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        // The wrapper only changes start() and passes every other call step straight to the real
        // call.
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // No provider, or a null or blank tenant id, leaves the header off.
                String tenantId = tenantContextProvider == null ? null : tenantContextProvider.getTenantId();
                if (StringUtils.isNotBlank(tenantId)) {
                    headers.put(TENANT_ID_HEADER, tenantId);
                }
                // The header is put before start is delegated, because metadata goes out when the
                // call starts and anything added later would not be sent.
                super.start(responseListener, headers);
            }
        };
    }
}
