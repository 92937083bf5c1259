/*
 * Calls GrpcRetryableCallSupplier.executeWithRetry directly with a GrpcClient and a TokenHolder
 * built from the same builder. Each test counts attempts to show which failures are retried. A
 * call rejected for a revoked token succeeds on its retry. With the boolean argument true, an
 * unknown application's failure stops after one attempt; with false, that failure is retried to
 * the limit. An unreachable server ends in a RetryFailedException that says so.
 */
package com.jalrenor.apptrust.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.apptrust.client.exception.RetryFailedException;
import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.client.grpc.GrpcRetryableCallSupplier;
import com.jalrenor.apptrust.client.token.TokenHolder;
import com.jalrenor.apptrust.entity.application.Application;
import com.jalrenor.apptrust.entity.application.ApplicationResourceGrpc;
import com.jalrenor.apptrust.entity.application.GetApplicationByKeyRequest;
import com.jalrenor.apptrust.v1.stage.AppStage;
import com.jalrenor.apptrust.v1.stage.StageServiceGrpc;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfrog.common.ExecutionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GrpcRetryableCallSupplierTest extends ServerTestBase {
    /**
     * Two retries after the first attempt means at most three attempts per call, 10 ms apart.
     */
    private static final ExecutionUtils.RetryOptions TWO_RETRIES = ExecutionUtils.RetryOptions.builder()
            .numberOfRetries(2).intervalMillis(10).build();

    private final ApptrustClientBuilder builder = builder();
    /**
     * The holder and the gRPC client share one builder and token, so revoking the holder's token
     * affects what grpc sends.
     */
    private final TokenHolder holder = new TokenHolder(builder);
    private final GrpcClient grpc = new GrpcClient(builder, holder);
    private final AtomicInteger calls = new AtomicInteger();

    @AfterEach
    void closeChannel() {
        grpc.close();
    }

    @Test
    void unauthenticatedCallSucceedsOnItsRetryWithTheRecreatedToken() throws Exception {
        // The first attempt fails on the revoked token and the second succeeds with a new one, so
        // exactly two attempts are counted.
        server.revokeToken(holder.getAuthToken());
        AppStage.Stage stage = GrpcRetryableCallSupplier.executeWithRetry(TWO_RETRIES, true, "localhost", () -> {
            calls.incrementAndGet();
            return grpc.createStub(StageServiceGrpc::newBlockingStub)
                    .getReleaseStage(AppStage.GetReleaseStageRequest.newBuilder().setProjectKey("proj-retry").build());
        });
        assertEquals("PROD", stage.getName());
        assertEquals(2, calls.get());
    }

    @Test
    void otherStatusEndsTheRetriesUnlessEveryErrorIsRetried() {
        GetApplicationByKeyRequest unknown = GetApplicationByKeyRequest.newBuilder().setApplicationKey("no-such-app").build();
        Callable<Application> notFound = () -> {
            calls.incrementAndGet();
            return grpc.createStub(ApplicationResourceGrpc::newBlockingStub).getApplicationByKey(unknown).getApplication();
        };
        // With true, the first failure ends the call after one attempt.
        assertThrows(RetryFailedException.class, () -> GrpcRetryableCallSupplier.executeWithRetry(TWO_RETRIES, true, "localhost", notFound));
        assertEquals(1, calls.get());

        // With false, the failure is retried twice, adding three attempts: 1 + 3 = 4 in total.
        assertThrows(RetryFailedException.class, () -> GrpcRetryableCallSupplier.executeWithRetry(TWO_RETRIES, false, "localhost", notFound));
        assertEquals(4, calls.get());
    }

    @Test
    void serverDownIsReportedAsUnreachable() throws Exception {
        // A builder pointed at a port where nothing listens, so every attempt fails to connect.
        ApptrustClientBuilder down = builder().routerPort(freePort());
        GrpcClient downGrpc = new GrpcClient(down, new TokenHolder(down));
        RetryFailedException e = assertThrows(RetryFailedException.class, () -> GrpcRetryableCallSupplier.executeWithRetry(TWO_RETRIES, false, "localhost", () ->
                downGrpc.createStub(StageServiceGrpc::newBlockingStub).getReleaseStage(AppStage.GetReleaseStageRequest.getDefaultInstance())));
        downGrpc.close();
        assertTrue(e.getMessage().contains("Can't reach server"), e.getMessage());
    }
}
