/*
 * Sends audit entries to the audit service over gRPC, using a blocking stub built from the shared
 * GrpcClient on each call. On a gRPC failure it logs the status description and rethrows the error
 * as ActivityLogCreationException, so callers never see the raw StatusRuntimeException.
 */
package com.jalrenor.apptrust.client.activityLog;

import com.jalrenor.apptrust.client.exception.ActivityLogCreationException;
import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.entity.audit.AuditRequest;
import com.jalrenor.apptrust.entity.audit.AuditServiceGrpc;

import io.grpc.StatusRuntimeException;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityLogClientImpl implements ActivityLogClient {

    private static final Logger log = LoggerFactory.getLogger(ActivityLogClientImpl.class);
    private final GrpcClient grpcClient;

    public ActivityLogClientImpl(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    public void AddActivityLog(@NonNull AuditRequest auditRequest) {
        try {
            getAuditStub().addAuditLog(auditRequest);
        } catch (StatusRuntimeException e) {
            log.error("Failed to add audit logs, Reason: {}", e.getStatus().getDescription());
            throw new ActivityLogCreationException(e);
        }
    }

    /**
     * Creates and returns a blocking stub for the AuditService.
     *
     * @return an instance of AuditServiceBlockingStub for making blocking gRPC calls to the Audit service
     */
    private AuditServiceGrpc.AuditServiceBlockingStub getAuditStub() {
        // withWaitForReady makes the call wait for the channel to become ready instead of failing
        // at once when it is not.
        return grpcClient.createStub(AuditServiceGrpc::newBlockingStub).withWaitForReady();
    }

}
