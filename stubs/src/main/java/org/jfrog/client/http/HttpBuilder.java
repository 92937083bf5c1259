/*
 * Stand-in for the outside org.jfrog.client.http library (not available here): builds an Apache
 * HttpClient 4.5 with the given timeouts, connection pool sizes and interceptors (null ones are
 * skipped).
 */
package org.jfrog.client.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpBuilder {
    private int connectionTimeout;
    private int socketTimeout;
    private int maxTotalConnections;
    private int maxConnectionsPerRoute;
    private boolean noHostVerification;
    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();
    private final List<HttpResponseInterceptor> responseInterceptors = new ArrayList<>();

    public HttpBuilder connectionTimeout(int connectionTimeoutMillis) {
        this.connectionTimeout = connectionTimeoutMillis;
        return this;
    }

    public HttpBuilder socketTimeout(int socketTimeoutMillis) {
        this.socketTimeout = socketTimeoutMillis;
        return this;
    }

    public HttpBuilder maxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
        return this;
    }

    public HttpBuilder maxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        return this;
    }

    public HttpBuilder noHostVerification(boolean noHostVerification) {
        this.noHostVerification = noHostVerification;
        return this;
    }

    public HttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        if (interceptor != null) {
            requestInterceptors.add(interceptor);
        }
        return this;
    }

    public HttpBuilder addResponseInterceptor(HttpResponseInterceptor interceptor) {
        if (interceptor != null) {
            responseInterceptors.add(interceptor);
        }
        return this;
    }

    public CloseableHttpClientDecorator build() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnTotal(maxTotalConnections)
                .setMaxConnPerRoute(maxConnectionsPerRoute);
        if (noHostVerification) {
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        requestInterceptors.forEach(builder::addInterceptorLast);
        responseInterceptors.forEach(builder::addInterceptorLast);
        return new CloseableHttpClientDecorator(builder.build(), requestConfig);
    }
}
