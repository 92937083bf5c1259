package com.jalrenor.apptrust.client.build;

import com.jalrenor.apptrust.v1.build.AppBuild;

/**
 * Notifies the apptrust service of build events; a failed call throws
 * {@link com.jalrenor.apptrust.client.exception.BuildActionException}.
 */
public interface BuildClient {

    /**
     * Links a created build to an application.
     *
     * @return the link the service made
     */
    AppBuild.BuildApplicationResponse notifyBuildCreated(String applicationKey, String name, String number);

    /**
     * Renames a build in every link that holds its current name.
     */
    void notifyBuildNameUpdated(String currentName, String newName);

    /**
     * Removes a build's link to an application.
     */
    void notifyBuildDeleted(String applicationKey, String name, String number);
}
