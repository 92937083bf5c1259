/*
 * Checks that a project key is not blank, logs the notice, then sends a blocking project-removal
 * request. gRPC failures are logged with their stack trace and then dropped, so the caller cannot
 * tell whether the server received the notice.
 */
package com.jalrenor.apptrust.client.project;

import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.v1.project.AppProject;
import com.jalrenor.apptrust.v1.project.ProjectServiceGrpc;

import io.grpc.StatusRuntimeException;

import org.jfrog.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectClientImpl implements ProjectClient {

    private static final Logger log = LoggerFactory.getLogger(ProjectClientImpl.class);

    private final GrpcClient grpcClient;

    public ProjectClientImpl(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    @Override
    public void onProjectRemoval(String projectKey) {
        // Runs before the log line and the call, so a blank key never reaches the server and fails
        // here instead.
        ArgUtils.requireNonBlank(projectKey, "Project key must not be null or empty");
        log.info("Project removal notification received for project: {}", projectKey);

        try {
            AppProject.ProjectRemovalRequest request = AppProject.ProjectRemovalRequest.newBuilder()
                    .setProjectKey(projectKey)
                    .build();

            getProjectStub().notifyProjectRemoval(request);
        } catch (StatusRuntimeException e) {
            // The text is pre-formatted so that the exception can be passed to log.error as a
            // separate argument and its stack trace is kept.
            String errorMessage = String.format("Failed to notify project removal for project: %s. Reason: %s",
                    projectKey, e.getStatus().getDescription());
            log.error(errorMessage, e);
        }
    }

    private ProjectServiceGrpc.ProjectServiceBlockingStub getProjectStub() {
        // A new blocking stub per call that waits for the channel to be ready.
        return grpcClient.createStub(ProjectServiceGrpc::newBlockingStub).withWaitForReady();
    }
}
