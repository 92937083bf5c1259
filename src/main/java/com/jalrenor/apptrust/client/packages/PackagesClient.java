package com.jalrenor.apptrust.client.packages;

import com.jalrenor.apptrust.v1.packages.PackageVersionCreatedRequest;

/**
 * Notifies the apptrust service of package versions.
 */
public interface PackagesClient {

    /**
     * @throws com.jalrenor.apptrust.client.exception.PackageLinkCreationException when the call fails
     */
    void notifyPackageCreated(PackageVersionCreatedRequest pkgVersionCreatedRequest);
}
