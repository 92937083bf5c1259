package com.jalrenor.apptrust.client.imports;

/**
 * Streams content into and out of the apptrust service.
 */
public interface ImportClient {

    /**
     * Sends the content as a stream of chunks.
     *
     * @return a status message once every chunk is sent, or null when sending fails
     */
    String importEntities(ImportEntitiesRequest importEntitiesRequest);

    /**
     * @return the exported content, empty when the export fails
     */
    byte[] exportEntities();
}
