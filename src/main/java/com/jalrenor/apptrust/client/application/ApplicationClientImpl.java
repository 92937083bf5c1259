/*
 * Fetches one application by key from the ApplicationResource gRPC service, building a new
 * blocking stub for each lookup. Unlike the build and audit clients, it never throws on a gRPC
 * failure: it logs the key and status description and returns null instead.
 */
package com.jalrenor.apptrust.client.application;

import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.entity.application.Application;
import com.jalrenor.apptrust.entity.application.ApplicationResourceGrpc;
import com.jalrenor.apptrust.entity.application.ApplicationResponse;
import com.jalrenor.apptrust.entity.application.GetApplicationByKeyRequest;

import io.grpc.StatusRuntimeException;

import jakarta.annotation.Nullable;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC-based implementation of ApplicationClient.
 *
 * Provides methods for retrieving information about applications via
 * the ApplicationResource gRPC service.
 */
public class ApplicationClientImpl implements ApplicationClient {

    private static final Logger log = LoggerFactory.getLogger(ApplicationClientImpl.class);

    private final GrpcClient grpcClient;

    public ApplicationClientImpl(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    public Application getApplication(@NonNull String applicationKey) {
        // Stays null unless the remote call completes, so null means the lookup failed.
        Application application = null;

        try {
            ApplicationResponse applicationResponse = getResourceStub()
                    .getApplicationByKey(GetApplicationByKeyRequest.newBuilder()
                            .setApplicationKey(applicationKey)
                            .build()
                    );

            application = applicationResponse.getApplication();
        } catch (StatusRuntimeException e) {
            // The status description is logged without the stack trace, and the exception is not
            // rethrown.
            log.error("Failed to get application descriptor for application: {}, Reason: {}",
                    applicationKey, e.getStatus().getDescription());
        }

        return application;
    }

    /**
     * Creates and returns a blocking stub for the Resource Service.
     *
     * @return an instance of ApplicationResourceBlockingStub for making blocking gRPC calls
     */
    private ApplicationResourceGrpc.ApplicationResourceBlockingStub getResourceStub() {
        // A new stub is built per call; with waitForReady, the call waits for the channel rather
        // than failing fast.
        return grpcClient.createStub(ApplicationResourceGrpc::newBlockingStub).withWaitForReady();
    }

}
