/*
 * Wraps the remote import service: importEntities streams request messages over an asynchronous
 * client-streaming call and returns a fixed text once they are sent, while exportEntities reads a
 * blocking server stream and joins the data of every chunk into one byte array. Each call builds a
 * fresh stub from the shared GrpcClient. Server replies to an import reach only the log, through
 * the observer built by initStreamObserver. Failures become null or an empty array, not
 * exceptions.
 */
package com.jalrenor.apptrust.client.imports;

import com.jalrenor.apptrust.client.grpc.GrpcClient;
import com.jalrenor.apptrust.v1.importService.Import;
import com.jalrenor.apptrust.v1.importService.ImportServiceGrpc;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportClientImpl implements ImportClient {

    private static final Logger log = LoggerFactory.getLogger(ImportClientImpl.class);

    private final GrpcClient grpcClient;

    public ImportClientImpl(GrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    @Override
    public String importEntities(@Nonnull ImportEntitiesRequest importEntitiesRequest) {
        try {
            // The observer has to exist before the call, because importContent takes it and gRPC
            // later delivers the server's reply, error or completion to it on its own threads.
            StreamObserver<Import.ImportResponse> responseObserver = initStreamObserver();
            StreamObserver<Import.ImportRequest> requestObserver = getAsyncResourceStub().importContent(responseObserver);
            for (Import.ImportRequest request : importEntitiesRequest.toImportRequests()) {
                requestObserver.onNext(request);
            }
            // Half-closes the client stream; until this is sent the server keeps waiting for more
            // messages and never replies.
            requestObserver.onCompleted();
            // Means only that every message was handed to the stream; whether the server accepted
            // them is known only from the observer's log lines.
            return "Import initiated";
        } catch (StatusRuntimeException e) {
            log.error("Failed to import entities, Reason: {}", e.getStatus().getDescription());
        }
        // Reached only when starting or writing the stream threw; errors arriving later go to the
        // observer's onError and never change this return value.
        return null;
    }

    @Override
    public byte[] exportEntities() {
        try {
            Import.ExportRequest request = Import.ExportRequest.newBuilder().build();
            Iterator<Import.ExportResponse> responses = getResourceStub().exportContent(request);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The blocking iterator waits on each hasNext for the next message, and a stream
            // failure is thrown from here as StatusRuntimeException. Chunks are appended in
            // arrival order, so chunks of 3 and 2 bytes give a 5-byte result.
            while (responses.hasNext()) {
                Import.ExportResponse response = responses.next();
                outputStream.write(response.getData().toByteArray());
            }
            return outputStream.toByteArray();
        } catch (StatusRuntimeException | IOException e) {
            log.error("Failed to export entities, Reason: {}", e.getMessage());
            // Any bytes already read are dropped, and callers get the same empty array as for an
            // export that sent no data.
            return new byte[0];
        }
    }

    private StreamObserver<Import.ImportResponse> initStreamObserver() {
        return new StreamObserver<>() {
            @Override
            public void onNext(Import.ImportResponse value) {
                log.info("Import response received");
            }

            @Override
            public void onError(Throwable t) {
                log.error("Failed to import entities, Reason: {}", t.getMessage());
            }

            @Override
            public void onCompleted() {
                log.info("Import completed");
            }
        };
    }

    private ImportServiceGrpc.ImportServiceBlockingStub getResourceStub() {
        // withWaitForReady makes calls wait for the channel to become ready instead of failing at
        // once while it is connecting.
        return grpcClient.createStub(ImportServiceGrpc::newBlockingStub).withWaitForReady();
    }

    private ImportServiceGrpc.ImportServiceStub getAsyncResourceStub() {
        return grpcClient.createStub(ImportServiceGrpc::newStub).withWaitForReady();
    }
}
