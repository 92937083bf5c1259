/*
 * Stand-in for the outside org.jfrog.access multitenant library (not available here): tells the
 * tenant of the current call.
 */
package org.jfrog.access.multitenant;

public interface TenantContextProvider {
    /**
     * @return the current tenant id, or null when there is none
     */
    String getTenantId();
}
