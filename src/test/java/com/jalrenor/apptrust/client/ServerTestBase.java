package com.jalrenor.apptrust.client;

import com.jalrenor.apptrust.client.http.HttpClient;
import com.jalrenor.apptrust.client.model.TokenInfoModel;
import com.jalrenor.apptrust.client.token.BasicTokenProviderImpl;
import com.jalrenor.apptrust.client.token.TokenHolder;
import com.jalrenor.apptrust.standin.ApptrustServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.jfrog.access.client.AccessClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the apptrust server stand-in on a free port once per test class.
 */
public abstract class ServerTestBase {
    protected static ApptrustServer server;
    /**
     * The last token that {@link #builder()}'s provider issued, so a test can revoke it.
     */
    protected static volatile String lastToken;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the tests treat PROD, the last of the
        // stages, as the release stage.
        server = new ApptrustServer(0, List.of("DEV", "QA", "PROD")).start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    /**
     * A port that nothing listens on.
     */
    protected static int freePort() throws IOException {
        // Binding port 0 reserves an unused port, and closing the socket frees it, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each call makes a new provider and builder, so tests can change settings without affecting
     * each other, though lastToken is shared by all of them.
     */
    protected static ApptrustClientBuilder builder() {
        BasicTokenProviderImpl provider = new BasicTokenProviderImpl(new AccessClient());
        return ApptrustClientBuilderImpl.newBuilder()
                .routerPort(server.getPort())
                .serviceId("test-service")
                .nodeId("test-node")
                .tokenProvider(request -> {
                    TokenInfoModel token = provider.createToken(request);
                    lastToken = token.getTokenValue();
                    return token;
                });
    }

    protected static void createApplication(String applicationKey, String projectKey) {
        ApptrustClientBuilder builder = builder();
        // Its token also comes from builder()'s provider, so seeding an application replaces
        // lastToken.
        try (HttpClient http = new HttpClient(builder, new TokenHolder(builder), null)) {
            http.post("/applications", String.format("{\"applicationKey\":\"%s\",\"applicationName\":\"%s name\",\"projectKey\":\"%s\"}",
                    applicationKey, applicationKey, projectKey), Void.class);
        }
    }
}
