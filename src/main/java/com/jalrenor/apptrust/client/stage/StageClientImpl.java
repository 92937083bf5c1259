/*
 * Two calls on the stage service through blocking stubs built per call. onStageRemoval checks both
 * keys, then sends a removal notice whose gRPC failures are logged and dropped. getReleaseStage
 * asks for a project's release stage and returns null when the call fails, so callers must check
 * for null.
 */
package com.jalrenor.apptrust.client.stage;

import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.v1.stage.AppStage;
import com.jalrenor.apptrust.v1.stage.StageServiceGrpc;

import io.grpc.StatusRuntimeException;

import lombok.NonNull;

import org.jfrog.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StageClientImpl implements StageClient {

    private static final Logger log = LoggerFactory.getLogger(StageClientImpl.class);

    private final GrpcClient grpcClient;

    public StageClientImpl(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    @Override
    public void onStageRemoval(String projectKey, String stageName) {
        // Both keys are checked before anything is logged or sent, so a blank project key fails
        // before the stage name is looked at.
        ArgUtils.requireNonBlank(projectKey, "Project key must not be null or empty");
        ArgUtils.requireNonBlank(stageName, "Stage name must not be null or empty");
        log.info("Stage removal notification received for project: {}, stage: {}", projectKey, stageName);

        try {
            AppStage.StageRemovalRequest request = AppStage.StageRemovalRequest.newBuilder()
                    .setProjectKey(projectKey)
                    .setStage(stageName)
                    .build();

            // Any reply is ignored; this method gives the caller no result either way.
            getStageStub().notifyStageRemoval(request);
        } catch (StatusRuntimeException e) {
            String errorMessage = String.format("Failed to notify stage removal for project: %s, stage: %s. Reason: %s",
                    projectKey, stageName, e.getStatus().getDescription());
            // Passing the exception as the last argument keeps its stack trace in the log.
            log.error(errorMessage, e);
        }
    }

    @Override
    public AppStage.Stage getReleaseStage(@NonNull String projectKey) {
        try {
            return getStageStub().getReleaseStage(AppStage.GetReleaseStageRequest.newBuilder()
                    .setProjectKey(projectKey).build());
        } catch (StatusRuntimeException e) {
            log.error("Failed to get release stage for project: {}, Reason: {}", projectKey, e.getStatus()
                    .getDescription());
        }
        // Null here means only that the gRPC call failed, since a successful blocking call returns
        // a message object.
        return null;
    }

    private StageServiceGrpc.StageServiceBlockingStub getStageStub() {
        return grpcClient.createStub(StageServiceGrpc::newBlockingStub).withWaitForReady();
    }
}
