/*
 * Sets the service id, the node id and a fixed User-Agent on every Apache HTTP request before it
 * is sent.
 */
package com.jalrenor.apptrust.client.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * JFrog headers interceptor for JFrog request.
 */
public class HeadersRequestInterceptor implements HttpRequestInterceptor {
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String USER_AGENT_VALUE = "Application-Java-Client/";
    private static final String SERVICE_ID_HEADER = "X-JFrog-Service-Id";
    private static final String NODE_ID_HEADER = "X-JFrog-Node-Id";

    private final String nodeId;
    private final String serviceId;

    public HeadersRequestInterceptor(String nodeId, String serviceId) {
        this.nodeId = nodeId;
        this.serviceId = serviceId;
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) {
        // setHeader replaces any header of the same name already on the request, so each request
        // ends up with exactly one value per header.
        httpRequest.setHeader(SERVICE_ID_HEADER, this.serviceId);
        httpRequest.setHeader(NODE_ID_HEADER, this.nodeId);
        httpRequest.setHeader(USER_AGENT_HEADER, USER_AGENT_VALUE);
    }
}
