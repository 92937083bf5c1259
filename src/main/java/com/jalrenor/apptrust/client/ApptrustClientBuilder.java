/*
 * Declares a chainable configuration for an ApptrustClient. Each setter returns the builder so
 * calls can be strung together, and each getter reads a value back. create() checks the collected
 * settings and turns them into a client, so the settings must all be in place before create() is
 * called.
 */
package com.jalrenor.apptrust.client;

import java.util.function.Supplier;

import org.apache.http.protocol.HttpProcessor;
import org.jfrog.access.multitenant.TenantContextProvider;

/**
 * Chainable configuration of an {@link ApptrustClient}; {@link #create()} validates it and builds the client.
 */
public interface ApptrustClientBuilder {

    /**
     * The tests show this throws IllegalArgumentException for a null token provider, for a blank
     * service or node id, for a zero token expiry, connection count or connection timeout, and for
     * a negative request timeout.
     */
    ApptrustClient create();

    ApptrustClientBuilder routerPort(int routerPort);

    int getRouterPort();

    ApptrustClientBuilder serviceId(String serviceId);

    String getServiceId();

    ApptrustClientBuilder nodeId(String nodeId);

    String getNodeId();

    /**
     * TokenHolderTest shows that a value of 20 gives a token that is replaced on every read,
     * because it is already within 30 seconds of expiry.
     */
    ApptrustClientBuilder authTokenExpirySecs(long tokenAuthExpirySecs);

    long getAuthTokenExpirySecs();

    ApptrustClientBuilder tokenProvider(TokenProvider tokenProvider);

    TokenProvider getTokenProvider();

    ApptrustClientBuilder connectionTimeoutMillis(int connectTimeoutMillis);

    int getConnectionTimeoutMillis();

    ApptrustClientBuilder requestTimeoutMillis(int requestTimeoutMillis);

    int getRequestTimeoutMillis();

    ApptrustClientBuilder maxConnections(int maxConnections);

    int getMaxConnections();

    ApptrustClientBuilder traceHeaderSupplier(Supplier<String> traceIdSupplier);

    Supplier<String> getTraceHeaderSupplier();

    ApptrustClientBuilder httpProcessor(HttpProcessor httpProcessor);

    HttpProcessor getHttpProcessor();

    ApptrustClientBuilder tenantProvider(TenantContextProvider tenantProvider);

    TenantContextProvider getTenantProvider();
}
