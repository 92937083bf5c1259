/*
 * Stand-in for the outside org.jfrog.client.http library (not available here): a REST response whose
 * body has been read.
 */
package org.jfrog.client.http;

public interface RestResponse {
    int getStatusCode();

    /**
     * @return the body, or null when there was none
     */
    String getBodyAsString();

    /**
     * @return true for a 2xx status code
     */
    boolean isSuccessful();
}
