/*
 * Stand-in for the outside org.jfrog.client.http library (not available here): a REST request, its
 * method, path relative to the server's base URL, and optional body.
 */
package org.jfrog.client.http;

import java.nio.charset.Charset;

import lombok.Getter;

@Getter
public class RestRequest {
    private final String method;
    private final String path;
    private final String body;
    private final Charset charset;
    private final String contentType;

    private RestRequest(Builder builder) {
        this.method = builder.method;
        this.path = builder.path;
        this.body = builder.body;
        this.charset = builder.charset;
        this.contentType = builder.contentType;
    }

    public static Builder get(String path) {
        return new Builder("GET", path);
    }

    public static Builder post(String path) {
        return new Builder("POST", path);
    }

    public static class Builder {
        private final String method;
        private final String path;
        private String body;
        private Charset charset;
        private String contentType;

        private Builder(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public Builder body(String body, Charset charset) {
            this.body = body;
            this.charset = charset;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public RestRequest build() {
            return new RestRequest(this);
        }
    }
}
