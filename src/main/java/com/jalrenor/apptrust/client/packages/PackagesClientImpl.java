/*
 * Sends a package-version-created notice through a blocking gRPC stub. It is the only client here
 * that rethrows failure: after logging the application key and status description, it raises
 * PackageLinkCreationException.
 */
package com.jalrenor.apptrust.client.packages;

import com.jalrenor.apptrust.client.exception.PackageLinkCreationException;
import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.v1.packages.PackageVersionCreatedRequest;
import com.jalrenor.apptrust.v1.packages.PackagesServiceGrpc;

import io.grpc.StatusRuntimeException;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackagesClientImpl implements PackagesClient {

    private static final Logger log = LoggerFactory.getLogger(PackagesClientImpl.class);

    private final GrpcClient grpcClient;

    public PackagesClientImpl(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    @Override
    public void notifyPackageCreated(@NonNull PackageVersionCreatedRequest pkgVersionCreatedRequest) {
        try {
            // The reply is discarded; returning normally means only that the server answered
            // without an error status.
            getResourceStub().notifyPackageVersionCreated(pkgVersionCreatedRequest);
        } catch (StatusRuntimeException e) {
            log.error("Failed to notify package created for application: {}, Reason: {}",
                    pkgVersionCreatedRequest.getApplicationKey(), e.getStatus().getDescription());
            // The gRPC exception is kept as the cause, so callers can still read its status.
            throw new PackageLinkCreationException(e);
        }
    }

    private PackagesServiceGrpc.PackagesServiceBlockingStub getResourceStub() {
        // Built on each call, waiting for the channel to be ready rather than failing fast.
        return grpcClient.createStub(PackagesServiceGrpc::newBlockingStub).withWaitForReady();
    }
}
