package com.jalrenor.apptrust.client.stage;

import com.jalrenor.apptrust.v1.stage.AppStage;

/**
 * Notifies the apptrust service of lifecycle stage events and reads a project's release stage.
 */
public interface StageClient {

    /**
     * Tells the service that a stage was removed from a project; a failed call is logged.
     */
    void onStageRemoval(String projectKey, String stageName);

    /**
     * @return the project's release stage, or null when the call fails
     */
    AppStage.Stage getReleaseStage(String projectKey);
}
