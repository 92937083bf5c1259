/*
 * Builds the Apptrust client from a configured builder. The constructor validates the builder,
 * creates one TokenHolder, and shares it between an HTTP client and a gRPC client, so both
 * transports use the same token state. Each feature-client accessor wraps that single GrpcClient
 * in a new object, and the HTTP client here serves only ping(). close() releases both transports,
 * after which feature clients obtained earlier still refer to the closed GrpcClient.
 */
package com.jalrenor.apptrust.client;

import com.jalrenor.apptrust.client.activityLog.ActivityLogClient;
import com.jalrenor.apptrust.client.activityLog.ActivityLogClientImpl;
import com.jalrenor.apptrust.client.application.ApplicationClient;
import com.jalrenor.apptrust.client.application.ApplicationClientImpl;
import com.jalrenor.apptrust.client.build.BuildClient;
import com.jalrenor.apptrust.client.build.BuildClientImpl;
import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.client.http.HttpClient;
import com.jalrenor.apptrust.client.imports.ImportClient;
import com.jalrenor.apptrust.client.imports.ImportClientImpl;
import com.jalrenor.apptrust.client.packages.PackagesClient;
import com.jalrenor.apptrust.client.packages.PackagesClientImpl;
import com.jalrenor.apptrust.client.project.ProjectClient;
import com.jalrenor.apptrust.client.project.ProjectClientImpl;
import com.jalrenor.apptrust.client.stage.StageClient;
import com.jalrenor.apptrust.client.stage.StageClientImpl;
import com.jalrenor.apptrust.client.token.TokenHolder;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.ArgUtils;

/**
 * Core implementation of ApptrustClient with gRPC and HTTP clients.
 */
@Slf4j
public class ApptrustClientImpl implements ApptrustClient {

    private final HttpClient httpClient;
    private final GrpcClient grpcClient;

    /**
     * With no tenant, a null tenantId is passed down to the HttpClient.
     */
    ApptrustClientImpl(ApptrustClientBuilder builder) {
        this(builder, null);
    }

    /**
     * The node and service IDs come from the builder's own values.
     */
    ApptrustClientImpl(ApptrustClientBuilder builder, String tenantId) {
        this(builder, tenantId, builder.getNodeId(), builder.getServiceId());
    }

    /**
     * Validation runs first, so no token holder or transport is built from an incomplete
     * configuration. It checks the builder's IDs, not the nodeId and serviceId parameters, which
     * go unchecked when they differ.
     */
    ApptrustClientImpl(ApptrustClientBuilder builder, String tenantId, String nodeId, String serviceId) {
        validateConfiguration(builder);
        // Both transports get this one holder, so they share token state.
        TokenHolder tokenHolder = new TokenHolder(builder, serviceId);

        this.httpClient = new HttpClient(builder, tokenHolder, tenantId, nodeId, serviceId);
        this.grpcClient = new GrpcClient(builder, tokenHolder);
    }

    /**
     * Rejects the configuration if the token provider is null, either ID is blank, or the expiry,
     * max connections or either timeout is zero or negative.
     */
    private void validateConfiguration(ApptrustClientBuilder builder) {
        ArgUtils.requireNonNull(builder.getTokenProvider(), "ApplicationLifecycle must have a valid Token Provider");
        ArgUtils.requireNonBlank(builder.getServiceId(),
                "ApplicationLifecycle must have a valid Service Id");
        ArgUtils.requireNonBlank(builder.getNodeId(),
                "ApplicationLifecycle must have a valid Node Id");
        ArgUtils.requirePositive(builder.getAuthTokenExpirySecs(),
                "ApplicationLifecycle must have a positive token expiry");
        ArgUtils.requirePositive(builder.getMaxConnections(),
                "ApplicationLifecycle must have a positive max connections");
        ArgUtils.requirePositive(builder.getConnectionTimeoutMillis(),
                "ApplicationLifecycle must have a positive connection timeout");
        ArgUtils.requirePositive(builder.getRequestTimeoutMillis(),
                "ApplicationLifecycle must have a positive socket timeout");
    }

    public void close() {
        // The gRPC client is released before the HTTP client. Both fields are final and set in the
        // constructor, so they are non-null on any constructed instance.
        if (grpcClient != null) {
            grpcClient.close();
        }
        if (httpClient != null) {
            httpClient.close();
        }
    }

    /**
     * Empty, so nothing has to be called before the client is used.
     */
    public void init() {
    }

    /**
     * Sends a GET to /system/ping and discards the body. Any exception is logged with its message
     * alone and becomes false, so ping() reports reachability instead of throwing.
     */
    public boolean ping() {
        try {
            httpClient.get("/system/ping", Void.class);
            return true;
        } catch (Exception ex) {
            log.warn("Ping to Apptrust server failed, ex: {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Each call builds a new wrapper over the shared GrpcClient, so the instances are cheap and
     * share one transport.
     */
    public ApplicationClient applicationClient() {
        return new ApplicationClientImpl(grpcClient);
    }

    @Nullable
    public ImportClient importClient() {
        return new ImportClientImpl(grpcClient);
    }

    @Nullable
    public ActivityLogClient activityLogClient() {
        return new ActivityLogClientImpl(grpcClient);
    }

    public BuildClient buildClient() {
        return new BuildClientImpl(grpcClient);
    }

    public PackagesClient packagesClient() {
        return new PackagesClientImpl(grpcClient);
    }

    public ProjectClient projectClient() {
        return new ProjectClientImpl(grpcClient);
    }

    public StageClient stageClient() {
        return new StageClientImpl(grpcClient);
    }
}
