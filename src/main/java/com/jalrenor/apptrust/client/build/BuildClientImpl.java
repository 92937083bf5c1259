/*
 * Reports build events to the build service over gRPC: a build was created, a build name changed,
 * or a build was deleted. Each method builds a protobuf request and sends it through a blocking
 * stub that is made fresh for every call from the shared GrpcClient. Any StatusRuntimeException
 * becomes one message holding the call's arguments and the gRPC status description. That message
 * is logged with the stack trace and rethrown as BuildActionException, so callers handle a single
 * exception type.
 */
package com.jalrenor.apptrust.client.build;

import com.jalrenor.apptrust.client.exception.BuildActionException;
import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.v1.build.AppBuild;
import com.jalrenor.apptrust.v1.build.BuildServiceGrpc;

import io.grpc.StatusRuntimeException;

import org.jfrog.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of BuildClient using gRPC for communication with the AppTrust service.
 */
public class BuildClientImpl implements BuildClient {

    private static final Logger log = LoggerFactory.getLogger(BuildClientImpl.class);

    private final GrpcClient grpcClient;

    public BuildClientImpl(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    /**
     * {@inheritDoc}
     */
    public AppBuild.BuildApplicationResponse notifyBuildCreated(String applicationKey, String name, String number) {
        // All three values are checked before any request is built, so a blank argument is
        // rejected without a remote call.
        ArgUtils.requireNonBlank(applicationKey, "Application key must not be null or empty");
        ArgUtils.requireNonBlank(name, "Build name must not be null or empty");
        ArgUtils.requireNonBlank(number, "Build number must not be null or empty");

        try {
            AppBuild.BuildCreatedRequest request = AppBuild.BuildCreatedRequest.newBuilder()
                    .setApplicationKey(applicationKey)
                    .setName(name)
                    .setNumber(number)
                    .build();

            // The server's response is returned to the caller unchanged.
            return getBuildStub().notifyBuildCreated(request);
        } catch (StatusRuntimeException e) {
            // The same formatted string serves as both the log line and the exception message, so
            // both carry the application, name, number and reason.
            String errorMessage = String.format(
                    "Failed to notify build created for application: %s, build name: %s, build number: %s. Reason: %s",
                    applicationKey, name, number, e.getStatus().getDescription()
            );
            // Passing the exception as the last argument logs its stack trace along with the
            // message.
            log.error(errorMessage, e);
            throw new BuildActionException(errorMessage, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void notifyBuildNameUpdated(String currentName, String newName) {
        // Both names must be non-blank before the rename is sent.
        ArgUtils.requireNonBlank(currentName, "Current name must not be null or empty");
        ArgUtils.requireNonBlank(newName, "New name must not be null or empty");
        
        try {
            AppBuild.BuildNameUpdatedRequest request = AppBuild.BuildNameUpdatedRequest.newBuilder()
                    .setCurrentName(currentName)
                    .setNewName(newName)
                    .build();

            // Only failure matters here, so the service's reply is discarded.
            getBuildStub().notifyBuildNameUpdated(request);
        } catch (StatusRuntimeException e) {
            String errorMessage = String.format(
                    "Failed to notify build name updated from '%s' to '%s'. Reason: %s",
                    currentName, newName, e.getStatus().getDescription()
            );
            log.error(errorMessage, e);
            throw new BuildActionException(errorMessage, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void notifyBuildDeleted(String applicationKey, String name, String number) {
        // This method checks no arguments, so blank values are sent as they are. A null one makes
        // the protobuf setter throw NullPointerException, which the catch does not handle.
        try {
            AppBuild.BuildDeletedRequest request = AppBuild.BuildDeletedRequest.newBuilder()
                    .setApplicationKey(applicationKey)
                    .setName(name)
                    .setNumber(number)
                    .build();

            getBuildStub().notifyBuildDeleted(request);
        } catch (StatusRuntimeException e) {
            String errorMessage = String.format(
                    "Failed to notify build deleted for application: %s, build name: %s, build number: %s. Reason: %s",
                    applicationKey, name, number, e.getStatus().getDescription()
            );
            log.error(errorMessage, e);
            throw new BuildActionException(errorMessage, e);
        }
    }

    /**
     * Creates and returns a blocking stub for the Build Service.
     *
     * @return an instance of BuildServiceBlockingStub for making blocking gRPC calls to the Build service
     */
    private BuildServiceGrpc.BuildServiceBlockingStub getBuildStub() {
        // withWaitForReady makes each call wait for the channel to become ready rather than
        // failing immediately.
        return grpcClient.createStub(BuildServiceGrpc::newBlockingStub).withWaitForReady();
    }
}
