package com.jalrenor.apptrust.client.project;

/**
 * Notifies the apptrust service of project events.
 */
public interface ProjectClient {

    /**
     * Tells the service that a project was removed; a failed call is logged.
     */
    void onProjectRemoval(String projectKey);
}
