/*
 * Holds the settings for an Apptrust client in mutable fields with defaults. Each setter stores
 * one value and returns this same builder, so calls can be chained in any order. The getters are
 * what ApptrustClientImpl reads when create() hands it this builder. No setter checks its value:
 * bad or missing values are only rejected when create() runs the client's validation.
 */
package com.jalrenor.apptrust.client;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.http.protocol.HttpProcessor;
import org.jfrog.access.multitenant.TenantContextProvider;

/**
 * Builder implementation for constructing instances of {@link ApptrustClient}.
 * <p>
 * This class provides chainable setter methods to configure the client, including:
 * <ul>
 *   <li>Router port, service ID, and node ID</li>
 *   <li>Authentication token and expiry</li>
 *   <li>Connection timeout settings</li>
 *   <li>Maximum connection count</li>
 *   <li>Trace ID supplier for request tracking</li>
 *   <li>Http Processors</li>
 * </ul>
 */
public class ApptrustClientBuilderImpl implements ApptrustClientBuilder {

    /**
     * Defaults are 20 connections, a 2000 ms connect timeout, a 15000 ms request timeout, a 1000
     * ms gRPC retry interval, 7200 s of token expiry and router port 8046.
     */
    private int maxConnections = 20;
    /**
     * TimeUnit returns a long, and the cast to int is exact for values this small, such as 2 s
     * becoming 2000.
     */
    private int connectionTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(2);
    private int requestTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(15);
    private long grpcRetryIntervalMillis = TimeUnit.SECONDS.toMillis(1);
    /**
     * Two hours converts to 7200 seconds.
     */
    private long tokenAuthExpirySecs = TimeUnit.HOURS.toSeconds(2);
    private int routerPort = 8046;
    /**
     * serviceId, nodeId and tokenProvider have no default, and create() rejects the configuration
     * unless all three are set, with both IDs non-blank.
     */
    private String serviceId;
    private String nodeId;
    private TokenProvider tokenProvider;
    /**
     * The trace supplier, HTTP processor and tenant provider are not validated, so they may still
     * be null when create() runs.
     */
    private Supplier<String> traceIdSupplier;
    private HttpProcessor httpProcessor;
    private TenantContextProvider tenantContextProvider;

    /**
     * Returns a fresh builder holding only the defaults above.
     */
    public static ApptrustClientBuilder newBuilder() {
        return new ApptrustClientBuilderImpl();
    }

    /**
     * Validation happens inside the client constructor, so an incomplete builder fails here.
     * Calling create() twice builds two independent clients from the same settings.
     */
    public ApptrustClient create() {
        return new ApptrustClientImpl(this);
    }

    public ApptrustClientBuilder routerPort(int routerPort) {
        this.routerPort = routerPort;
        return this;
    }

    @Override
    public int getRouterPort() {
        return this.routerPort;
    }

    public ApptrustClientBuilder serviceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    @Override
    public String getServiceId() {
        return this.serviceId;
    }

    public ApptrustClientBuilder nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    @Override
    public String getNodeId() {
        return this.nodeId;
    }

    @Override
    public long getAuthTokenExpirySecs() {
        return this.tokenAuthExpirySecs;
    }

    /**
     * The value must be greater than zero, or create() rejects it; for example, 0 fails.
     */
    public ApptrustClientBuilder authTokenExpirySecs(long tokenAuthExpirySecs) {
        this.tokenAuthExpirySecs = tokenAuthExpirySecs;
        return this;
    }

    public ApptrustClientBuilder tokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    @Override
    public TokenProvider getTokenProvider() {
        return this.tokenProvider;
    }

    /**
     * The parameter is named differently, but it sets the same field that
     * getConnectionTimeoutMillis() returns.
     */
    public ApptrustClientBuilder connectionTimeoutMillis(int connectTimeoutMillis) {
        this.connectionTimeoutMillis = connectTimeoutMillis;
        return this;
    }

    @Override
    public int getConnectionTimeoutMillis() {
        return this.connectionTimeoutMillis;
    }

    /**
     * The value must be positive when create() runs; the validation message calls it the socket
     * timeout.
     */
    public ApptrustClientBuilder requestTimeoutMillis(int requestTimeoutMillis) {
        this.requestTimeoutMillis = requestTimeoutMillis;
        return this;
    }

    @Override
    public int getRequestTimeoutMillis() {
        return this.requestTimeoutMillis;
    }

    /**
     * The value must be positive when create() runs.
     */
    public ApptrustClientBuilder maxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    @Override
    public int getMaxConnections() {
        return this.maxConnections;
    }

    /**
     * The header-named setter and getter both work on the traceIdSupplier field.
     */
    public ApptrustClientBuilder traceHeaderSupplier(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
        return this;
    }

    @Override
    public Supplier<String> getTraceHeaderSupplier() {
        return this.traceIdSupplier;
    }

    public ApptrustClientBuilder httpProcessor(HttpProcessor httpProcessor) {
        this.httpProcessor = httpProcessor;
        return this;
    }

    @Override
    public HttpProcessor getHttpProcessor() {
        return this.httpProcessor;
    }

    @Override
    public TenantContextProvider getTenantProvider() {
        return this.tenantContextProvider;
    }

    public ApptrustClientBuilder tenantProvider(TenantContextProvider tenantProvider) {
        this.tenantContextProvider = tenantProvider;
        return this;
    }
}
