/*
 * Sends REST calls to the local router's apptrust api/v1 base URL through a pooled Apache HTTP
 * client, adding a bearer token from TokenHolder. get, post and getString build a RestRequest and
 * pass it to rest. rest executes the request once and, on a 401, recreates the token and tries
 * exactly once more. Non-successful responses and IO errors surface as ApptrustClientException,
 * and JSON bodies are mapped with JsonUtils. close must be called to release the connection pool.
 */
package com.jalrenor.apptrust.client.http;

import com.jalrenor.apptrust.client.ApptrustClientBuilder;
import com.jalrenor.apptrust.client.exception.ApptrustClientException;
import com.jalrenor.apptrust.client.token.TokenHolder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.jfrog.client.http.CloseableHttpClientDecorator;
import org.jfrog.client.http.HttpBuilder;
import org.jfrog.client.http.HttpRequest;
import org.jfrog.client.http.RestRequest;
import org.jfrog.client.http.RestResponse;
import org.jfrog.client.http.RestResponseImpl;
import org.jfrog.client.http.TraceIdRequestInterceptor;
import org.jfrog.common.JsonUtils;

@Slf4j
public class HttpClient implements AutoCloseable {

    private static final String API_V1 = "api/v1";
    private static final String AUTHORIZATION_BEARER_PREFIX = "Bearer ";
    private static final String APPTRUST_URL_CONTEXT = "apptrust";

    /**
     * Built once in the constructor and shared by every request; its default request config is
     * applied to each request in rest.
     */
    private final CloseableHttpClientDecorator closableHttpClient;
    private final String applicationServerUrl;
    private final TokenHolder tokenHolder;

    public HttpClient(ApptrustClientBuilder builder, TokenHolder tokenHolder, String tenantId) {
        // Takes the node and service ids from the builder.
        this(builder, tokenHolder, tenantId, builder.getNodeId(), builder.getServiceId());
    }

    public HttpClient(ApptrustClientBuilder builder, TokenHolder tokenHolder, String tenantId, String nodeId, String serviceId) {
        this.closableHttpClient = toHttpBuilder(builder, tenantId, nodeId, serviceId).build();
        this.tokenHolder = tokenHolder;
        this.applicationServerUrl = String.format("http://localhost:%s/%s/%s", builder.getRouterPort(), APPTRUST_URL_CONTEXT, API_V1);
    }

    private static HttpBuilder toHttpBuilder(ApptrustClientBuilder builder, String tenantId, String nodeId, String serviceId) {
        // The total limit and the per-route limit are the same value because every request goes to
        // the single local base URL.
        return new HttpBuilder()
                .connectionTimeout(builder.getConnectionTimeoutMillis())
                .socketTimeout(builder.getRequestTimeoutMillis())
                .maxTotalConnections(builder.getMaxConnections())
                .maxConnectionsPerRoute(builder.getMaxConnections())
                .addRequestInterceptor(new TraceIdRequestInterceptor(builder.getTraceHeaderSupplier()))
                .addRequestInterceptor(new HeadersRequestInterceptor(nodeId, serviceId))
                .addRequestInterceptor(new TenantIdRequestInterceptor(tenantId))
                .noHostVerification(true)
                .addRequestInterceptor(builder.getHttpProcessor())
                .addResponseInterceptor(builder.getHttpProcessor());
    }

    /**
     * Sends a GET request and validates a successful response code.
     *
     * @param apiPath the request path
     * @return the response object
     */
    public <R> Optional<R> get(String apiPath, Class<R> responseType) {
        RestRequest.Builder request = RestRequest.get(apiPath);
        return handleRestRequest(responseType, request);
    }

    public String getString(String apiPath) {
        RestRequest.Builder request = RestRequest.get(apiPath);
        RestResponse restResponse = rest(request.build());
        String responseBody = restResponse.getBodyAsString();
        // Unlike get, the raw body is returned without JSON mapping, and an empty or
        // whitespace-only body is always an error.
        if (StringUtils.isBlank(responseBody)) {
            throw new ApptrustClientException("got empty response");
        }
        return responseBody;
    }

    public <R> Optional<R> post(String apiPath, String body, Class<R> responseType) {
        // The body is encoded as UTF-8 and sent with the application/json content type.
        RestRequest.Builder request = RestRequest.post(apiPath)
                .body(body, StandardCharsets.UTF_8)
                .contentType(ContentType.APPLICATION_JSON.getMimeType());
        return handleRestRequest(responseType, request);
    }

    public <R> Optional<R> handleRestRequest(Class<R> responseType, RestRequest.Builder request) {
        RestResponse restResponse = rest(request.build());

        // Passing Void.class skips reading the body and returns Optional.empty(). Any other type
        // either returns a present Optional or throws, so a blank body becomes an
        // ApptrustClientException that includes the status code.
        if (responseType != Void.class) {
            String responseBody = restResponse.getBodyAsString();
            if (StringUtils.isBlank(responseBody)) {
                throw new ApptrustClientException(String.format("Fetched null response from store, Status code: %s", restResponse.getStatusCode()));
            }
            // A body that cannot be mapped to responseType is not caught here and propagates from
            // JsonUtils.
            return Optional.of(JsonUtils.getInstance().readValue(responseBody, responseType));
        }
        return Optional.empty();
    }

    public RestResponse rest(RestRequest request) {
        // The same HttpRequestBase is reused for the retry, and execute overwrites its
        // Authorization header each time.
        HttpRequestBase httpRequest = HttpRequest.fromRestRequest(request, applicationServerUrl, closableHttpClient.getDefaultRequestConfig());
        // The token that was actually sent is kept so that the same value can be passed to
        // recreateToken if the server rejects it.
        String requestAuthToken = tokenHolder.getAuthToken();
        try {
            RestResponse response = execute(httpRequest, requestAuthToken);
            // Only 401 leads to a retry; any other status, such as 403 or 500, goes straight to
            // the success check.
            if (response.getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
                return returnSuccessfulResponseElseThrow(response, request.getPath());
            }

            // Try again with a recreated access token.
            requestAuthToken = tokenHolder.recreateToken(requestAuthToken);
            // The second attempt is the last one: if it returns 401 again, it fails in
            // returnSuccessfulResponseElseThrow.
            response = execute(httpRequest, requestAuthToken);
            return returnSuccessfulResponseElseThrow(response, request.getPath());

        } catch (IOException e) {
            log.error("Caught IO Exception while executing {}", request.getPath(), e);
            // Both attempts share this handler, so an IO error on the retry is reported the same
            // way as one on the first try.
            throw new ApptrustClientException(String.format("Unable to send request to '%s'. Caught IO Exception", httpRequest.getURI()), e);
        }
    }

    private RestResponse execute(HttpRequestBase httpRequest, String requestAuthToken) throws IOException {
        log.debug("Executing : {} {}", httpRequest.getMethod(), httpRequest.getURI());
        // setHeader replaces the previous Authorization value, so the retry carries only the new
        // token.
        httpRequest.setHeader(HttpHeaders.AUTHORIZATION, AUTHORIZATION_BEARER_PREFIX + requestAuthToken);

        // The whole body is read into memory before try-with-resources closes the response, so the
        // returned RestResponse stays usable once the connection is released.
        try (CloseableHttpResponse response = closableHttpClient.execute(httpRequest)) {
            return createRestResponse(response);
        }
    }

    private RestResponse returnSuccessfulResponseElseThrow(RestResponse restResponse, String reqPath) {
        if (restResponse.isSuccessful()) {
            return restResponse;
        }
        // The response body goes into the message, which is logged at error level and then thrown.
        String message = String.format("Failed executing %s, with response code: %s and response message: %s", reqPath, restResponse.getStatusCode(), restResponse.getBodyAsString());
        log.error(message);
        throw new ApptrustClientException(message);
    }

    private RestResponse createRestResponse(CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        ContentType contentType = ContentType.getOrDefault(entity);
        // The charset is null when the content type names none.
        Charset charset = contentType == null ? null : contentType.getCharset();
        // A response without an entity gives a RestResponse with a null body instead of failing.
        byte[] bytes = entity == null ? null : EntityUtils.toByteArray(entity);
        return new RestResponseImpl(statusCode, bytes, charset);
    }

    /**
     * Close and release all system resources associated with this client.
     */
    @Override
    public void close() {
        // A failure while closing the pool is rethrown unchecked as ApptrustClientException.
        closeClient();
    }

    private void closeClient() {
        try {
            closableHttpClient.close();
        } catch (IOException e) {
            throw new ApptrustClientException("Failed to shutdown the http client", e);
        }
    }
}
