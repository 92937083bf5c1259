/*
 * Holds one plaintext gRPC channel to the local router port and creates stubs on it. Each stub
 * gets auth, identity header, trace and tenant interceptors. Callers pass a stub factory, such as
 * a generated newBlockingStub method reference, to createStub. The channel is built once in the
 * constructor and shared by every stub until close shuts it down.
 */
package com.jalrenor.apptrust.client.grpc;

import com.jalrenor.apptrust.client.ApptrustClientBuilder;
import com.jalrenor.apptrust.client.token.TokenHolder;
import com.jalrenor.apptrust.entity.application.ApplicationResourceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.AbstractStub;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GrpcClient {
    private final ManagedChannel channel;
    private ApplicationResourceGrpc.ApplicationResourceBlockingStub stub;
    private final TokenHolder tokenHolder;
    private final ApptrustClientBuilder builderContext;

    public GrpcClient(ApptrustClientBuilder builder, TokenHolder tokenHolder) {
        // Targets localhost on the configured router port without TLS; for example, port 8082
        // gives the target "localhost:8082".
        channel = ManagedChannelBuilder
                .forTarget(String.format("localhost:%s", builder.getRouterPort()))
                .usePlaintext()
                .build();
        this.tokenHolder = tokenHolder;
        builderContext = builder;
    }

    public <T extends AbstractStub<T>> T createStub(Function<ManagedChannel, T> generate) {
        // The trace id is read from MDC when the stub is created, so a stub keeps the trace id of
        // the thread that built it for all later calls.
        return generate.apply(channel).withInterceptors(
                new AuthTokenInterceptor(tokenHolder),
                new JFrogHeadersInterceptor(builderContext.getNodeId(), builderContext.getServiceId()),
                new GrpcTraceInterceptor(MDC.get("uber-trace-id")),
                new GrpcTenantIdInterceptor(builderContext.getTenantProvider()));
    }

    public void close() {
        if (channel == null) {
            return;
        }
        try {
            // Graceful shutdown lets in-flight calls finish for up to 10 seconds, then forces
            // cancellation of whatever is still running.
            if (!channel.shutdown().awaitTermination(10, TimeUnit.SECONDS)) {
                channel.shutdownNow();
            }
        } catch (InterruptedException e) {
            // On interruption the channel is still forced down, and the interrupt flag is set
            // again so the caller can see it.
            channel.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
