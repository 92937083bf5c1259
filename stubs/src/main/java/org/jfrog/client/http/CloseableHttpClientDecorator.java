/*
 * Stand-in for the outside org.jfrog.client.http library (not available here): an Apache
 * CloseableHttpClient together with the request settings it was built with.
 */
package org.jfrog.client.http;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

public class CloseableHttpClientDecorator implements Closeable {
    private final CloseableHttpClient client;
    private final RequestConfig defaultRequestConfig;

    CloseableHttpClientDecorator(CloseableHttpClient client, RequestConfig defaultRequestConfig) {
        this.client = client;
        this.defaultRequestConfig = defaultRequestConfig;
    }

    public RequestConfig getDefaultRequestConfig() {
        return defaultRequestConfig;
    }

    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
