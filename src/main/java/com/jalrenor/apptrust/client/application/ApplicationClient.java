package com.jalrenor.apptrust.client.application;

import com.jalrenor.apptrust.entity.application.Application;

/**
 * Reads applications from the apptrust service.
 */
public interface ApplicationClient {

    /**
     * Gets the application with the given key.
     *
     * @param applicationKey the application key
     * @return the application, or null when the call fails (for example an unknown key)
     */
    Application getApplication(String applicationKey);
}
