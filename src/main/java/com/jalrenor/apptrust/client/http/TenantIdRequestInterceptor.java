/*
 * Adds the tenant id header to every HTTP request, but only when a tenant id was supplied.
 */
package com.jalrenor.apptrust.client.http;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * JFrog tenant ID interceptor for JFrog request.
 */
public class TenantIdRequestInterceptor implements HttpRequestInterceptor {
    private static final String TENANT_ID_HEADER_NAME = "X-JFrog-Tenant-Id";
    private final String tenantId;

    public TenantIdRequestInterceptor(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) {
        // A null, empty or whitespace-only tenant id leaves the header out entirely rather than
        // sending an empty value.
        if (StringUtils.isNotBlank(tenantId)) {
            httpRequest.setHeader(TENANT_ID_HEADER_NAME, tenantId);
        }
    }
}
