package com.jalrenor.apptrust.client;

import com.jalrenor.apptrust.client.activityLog.ActivityLogClient;
import com.jalrenor.apptrust.client.application.ApplicationClient;
import com.jalrenor.apptrust.client.build.BuildClient;
import com.jalrenor.apptrust.client.imports.ImportClient;
import com.jalrenor.apptrust.client.packages.PackagesClient;
import com.jalrenor.apptrust.client.project.ProjectClient;
import com.jalrenor.apptrust.client.stage.StageClient;

/**
 * Client for the apptrust service behind the local router port, made by {@link ApptrustClientBuilder#create()}.
 */
public interface ApptrustClient {

    /**
     * Shuts down the gRPC channel and the HTTP client.
     */
    void close();

    void init();

    /**
     * @return true when the service answers its ping endpoint, false on any failure
     */
    boolean ping();

    ApplicationClient applicationClient();

    ImportClient importClient();

    ActivityLogClient activityLogClient();

    BuildClient buildClient();

    PackagesClient packagesClient();

    ProjectClient projectClient();

    StageClient stageClient();
}
