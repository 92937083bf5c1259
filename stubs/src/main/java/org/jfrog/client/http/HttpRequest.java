/*
 * Stand-in for the outside org.jfrog.client.http library (not available here): turns a RestRequest
 * into an Apache HttpClient request against a base URL.
 */
package org.jfrog.client.http;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public final class HttpRequest {
    private HttpRequest() {
    }

    public static HttpRequestBase fromRestRequest(RestRequest request, String baseUrl, RequestConfig requestConfig) {
        String uri = baseUrl + request.getPath();
        HttpRequestBase httpRequest = "POST".equals(request.getMethod()) ? new HttpPost(uri) : new HttpGet(uri);
        if (request.getBody() != null && httpRequest instanceof HttpEntityEnclosingRequestBase) {
            ContentType contentType = request.getContentType() == null ? ContentType.DEFAULT_TEXT
                    : ContentType.create(request.getContentType(), request.getCharset());
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new StringEntity(request.getBody(), contentType));
        }
        httpRequest.setConfig(requestConfig);
        return httpRequest;
    }
}
