/*
 * Stand-in for the outside org.jfrog.client.http library (not available here): a REST response from
 * its status code and body bytes; the body is decoded as UTF-8 when no charset is given.
 */
package org.jfrog.client.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class RestResponseImpl implements RestResponse {
    private final int statusCode;
    private final byte[] body;
    private final Charset charset;

    public RestResponseImpl(int statusCode, byte[] body, Charset charset) {
        this.statusCode = statusCode;
        this.body = body;
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getBodyAsString() {
        return body == null ? null : new String(body, charset);
    }

    @Override
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
