package com.jalrenor.apptrust.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.apptrust.client.exception.ApptrustClientException;
import com.jalrenor.apptrust.client.http.HttpClient;
import com.jalrenor.apptrust.client.token.TokenHolder;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.junit.jupiter.api.Test;

class HttpClientTest extends ServerTestBase {

    /**
     * The record's component names match the JSON fields, so post can map the response onto it.
     */
    record ApplicationJson(String applicationKey, String applicationName, String projectKey) {
    }

    @Test
    void postAndGetParseJsonIntoTheAskedType() {
        ApptrustClientBuilder builder = builder();
        try (HttpClient http = new HttpClient(builder, new TokenHolder(builder), null)) {
            ApplicationJson created = http.post("/applications",
                    "{\"applicationKey\":\"app-json\",\"applicationName\":\"Json\",\"projectKey\":\"p\"}", ApplicationJson.class).orElseThrow();
            assertEquals(new ApplicationJson("app-json", "Json", "p"), created);
            // Asking for Map.class gives the JSON object as a map, and getString returns the raw
            // body text.
            assertEquals("Json", http.get("/applications/app-json", Map.class).orElseThrow().get("applicationName"));
            assertTrue(http.getString("/applications/app-json").contains("\"app-json\""));
        }
    }

    @Test
    void requestCarriesTokenIdsTenantAndTrace() {
        Map<String, String> sent = new HashMap<>();
        // The extra HttpProcessor interceptor copies every header on the outgoing request into
        // sent, so the test checks what was actually sent.
        ApptrustClientBuilder builder = builder()
                .traceHeaderSupplier(() -> "trace-1")
                .httpProcessor(HttpProcessorBuilder.create().addLast((HttpRequestInterceptor) (request, context) -> {
                    for (Header header : request.getAllHeaders()) {
                        sent.put(header.getName(), header.getValue());
                    }
                }).build());
        TokenHolder holder = new TokenHolder(builder);
        // The third constructor argument is the tenant id, which goes out as X-JFrog-Tenant-Id.
        try (HttpClient http = new HttpClient(builder, holder, "tenant-1")) {
            http.get("/system/ping", Void.class);
        }
        // The bearer value equals the holder's current token, which shows the request took its
        // token from this holder.
        assertEquals("Bearer " + holder.getAuthToken(), sent.get("Authorization"));
        assertEquals("test-service", sent.get("X-JFrog-Service-Id"));
        assertEquals("test-node", sent.get("X-JFrog-Node-Id"));
        assertEquals("tenant-1", sent.get("X-JFrog-Tenant-Id"));
        assertEquals("trace-1", sent.get("uber-trace-id"));
    }

    @Test
    void rejectedTokenIsRecreatedAndTheRequestSentOnceMore() {
        ApptrustClientBuilder builder = builder();
        TokenHolder holder = new TokenHolder(builder);
        try (HttpClient http = new HttpClient(builder, holder, null)) {
            String revoked = holder.getAuthToken();
            // The first attempt is rejected, yet get returns normally and the holder now has a
            // different token, which shows the token was recreated and the request resent.
            server.revokeToken(revoked);
            http.get("/system/ping", Void.class);
            assertNotEquals(revoked, holder.getAuthToken());
        }
    }

    @Test
    void nonSuccessResponseThrows() {
        ApptrustClientBuilder builder = builder();
        try (HttpClient http = new HttpClient(builder, new TokenHolder(builder), null)) {
            // An unknown application answers with a non-success status, which throws instead of
            // giving an empty Optional.
            assertThrows(ApptrustClientException.class, () -> http.get("/applications/no-such-app", Map.class));
            assertThrows(ApptrustClientException.class, () -> http.getString("/system/ping"));
        }
    }
}
