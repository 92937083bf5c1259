package com.jalrenor.apptrust.client.activityLog;

import com.jalrenor.apptrust.entity.audit.AuditRequest;

/**
 * Adds activity (audit) log records to the apptrust service.
 */
public interface ActivityLogClient {

    /**
     * @throws com.jalrenor.apptrust.client.exception.ActivityLogCreationException when the call fails
     */
    void AddActivityLog(AuditRequest auditRequest);
}
