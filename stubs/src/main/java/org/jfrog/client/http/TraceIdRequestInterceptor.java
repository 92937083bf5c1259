/*
 * Stand-in for the outside org.jfrog.client.http library (not available here): sends the supplied
 * trace id as the uber-trace-id header when there is one.
 */
package org.jfrog.client.http;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class TraceIdRequestInterceptor implements HttpRequestInterceptor {
    private static final String TRACE_ID_HEADER = "uber-trace-id";

    private final Supplier<String> traceIdSupplier;

    public TraceIdRequestInterceptor(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) {
        String traceId = traceIdSupplier == null ? null : traceIdSupplier.get();
        if (StringUtils.isNotBlank(traceId)) {
            httpRequest.setHeader(TRACE_ID_HEADER, traceId);
        }
    }
}
