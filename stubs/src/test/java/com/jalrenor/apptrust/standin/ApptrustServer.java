/*
 * Stand-in for the apptrust service, which cannot be had here (test scope only). One port serves the
 * gRPC services of src/main/proto (HTTP/2 without TLS) and HTTP/1.1 under /apptrust/api/v1, with all
 * state in memory. Every call needs "Bearer <token>": a missing token or one revoked through
 * revokeToken gets HTTP 401 / gRPC UNAUTHENTICATED. Run it by itself with
 * main(port, stage...): defaults 8046 and DEV QA PROD.
 */
package com.jalrenor.apptrust.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.jalrenor.apptrust.entity.application.Application;
import com.jalrenor.apptrust.entity.application.ApplicationResourceGrpc;
import com.jalrenor.apptrust.entity.application.ApplicationResponse;
import com.jalrenor.apptrust.entity.application.GetApplicationByKeyRequest;
import com.jalrenor.apptrust.entity.audit.AuditRequest;
import com.jalrenor.apptrust.entity.audit.AuditServiceGrpc;
import com.jalrenor.apptrust.v1.build.AppBuild;
import com.jalrenor.apptrust.v1.build.BuildServiceGrpc;
import com.jalrenor.apptrust.v1.importService.Import;
import com.jalrenor.apptrust.v1.importService.ImportServiceGrpc;
import com.jalrenor.apptrust.v1.packages.PackageVersionCreatedRequest;
import com.jalrenor.apptrust.v1.packages.PackagesServiceGrpc;
import com.jalrenor.apptrust.v1.project.AppProject;
import com.jalrenor.apptrust.v1.project.ProjectServiceGrpc;
import com.jalrenor.apptrust.v1.stage.AppStage;
import com.jalrenor.apptrust.v1.stage.StageServiceGrpc;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.servlet.jakarta.ServletServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApptrustServer implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(ApptrustServer.class);
    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final int EXPORT_CHUNK_SIZE = 32 * 1024;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Server server = new Server();
    private final ServerConnector connector;
    private final List<String> lifecycle;
    private final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();
    // Guarded by this.
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private final List<AuditRequest> auditLogs = new ArrayList<>();
    private final List<AppBuild.BuildApplicationResponse> buildLinks = new ArrayList<>();
    private final List<PackageVersionCreatedRequest> packageVersions = new ArrayList<>();
    private final Map<String, List<String>> stagesByProject = new LinkedHashMap<>();
    private volatile ByteString importedContent = ByteString.EMPTY;

    public ApptrustServer(int port, List<String> lifecycle) {
        this.lifecycle = List.copyOf(lifecycle);
        HttpConfiguration config = new HttpConfiguration();
        connector = new ServerConnector(server, new HttpConnectionFactory(config), new HTTP2CServerConnectionFactory(config));
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletHolder grpc = new ServletHolder(new ServletServerBuilder()
                .addService(new ApplicationService())
                .addService(new AuditService())
                .addService(new BuildService())
                .addService(new ImportService())
                .addService(new PackagesService())
                .addService(new ProjectService())
                .addService(new StageService())
                .intercept(new AuthInterceptor())
                .buildServlet());
        grpc.setAsyncSupported(true);
        ServletContextHandler context = new ServletContextHandler("/");
        context.addServlet(grpc, "/*");
        context.addServlet(new ServletHolder(new RestServlet()), "/apptrust/*");
        server.setHandler(context);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8046;
        List<String> stages = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of("DEV", "QA", "PROD");
        new ApptrustServer(port, stages).start();
    }

    public ApptrustServer start() throws Exception {
        server.start();
        log.info("Apptrust stand-in listening on port {} with lifecycle {}", getPort(), lifecycle);
        return this;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /**
     * Every later call that carries this token is refused.
     */
    public void revokeToken(String token) {
        revokedTokens.add(token);
    }

    public synchronized List<AuditRequest> getAuditLogs() {
        return List.copyOf(auditLogs);
    }

    public synchronized List<PackageVersionCreatedRequest> getPackageVersions() {
        return List.copyOf(packageVersions);
    }

    private boolean isAuthorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String token = authorization.substring("Bearer ".length());
        return !token.isBlank() && !revokedTokens.contains(token);
    }

    private List<String> stagesOf(String projectKey) {
        return stagesByProject.computeIfAbsent(projectKey, key -> new ArrayList<>(lifecycle));
    }

    /**
     * Answers a unary call with the computed value, or with the status that the computation throws.
     */
    private <T> void answer(String call, StreamObserver<T> observer, Supplier<T> computation) {
        T value;
        synchronized (this) {
            try {
                value = computation.get();
            } catch (io.grpc.StatusRuntimeException e) {
                log.info("{}: {}", call, e.getStatus());
                observer.onError(e);
                return;
            }
        }
        log.info("{}: OK", call);
        observer.onNext(value);
        observer.onCompleted();
    }

    private static io.grpc.StatusRuntimeException notFound(String what) {
        return Status.NOT_FOUND.withDescription(what + " not found").asRuntimeException();
    }

    private Application knownApplication(String key) {
        Application application = applications.get(key);
        if (application == null) {
            throw notFound("Application " + key);
        }
        return application;
    }

    private class AuthInterceptor implements ServerInterceptor {
        @Override
        public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
            if (!isAuthorized(headers.get(AUTHORIZATION))) {
                log.info("{}: UNAUTHENTICATED", call.getMethodDescriptor().getFullMethodName());
                call.close(Status.UNAUTHENTICATED.withDescription("Missing or revoked token"), new Metadata());
                return new ServerCall.Listener<>() {
                };
            }
            return next.startCall(call, headers);
        }
    }

    private class ApplicationService extends ApplicationResourceGrpc.ApplicationResourceImplBase {
        @Override
        public void getApplicationByKey(GetApplicationByKeyRequest request, StreamObserver<ApplicationResponse> observer) {
            answer("GetApplicationByKey " + request.getApplicationKey(), observer, () -> ApplicationResponse.newBuilder()
                    .setApplication(knownApplication(request.getApplicationKey())).build());
        }
    }

    private class AuditService extends AuditServiceGrpc.AuditServiceImplBase {
        @Override
        public void addAuditLog(AuditRequest request, StreamObserver<Empty> observer) {
            answer("AddAuditLog " + request.getApplicationKey(), observer, () -> {
                auditLogs.add(request);
                return Empty.getDefaultInstance();
            });
        }
    }

    private class BuildService extends BuildServiceGrpc.BuildServiceImplBase {
        @Override
        public void notifyBuildCreated(AppBuild.BuildCreatedRequest request, StreamObserver<AppBuild.BuildApplicationResponse> observer) {
            answer("NotifyBuildCreated " + request.getName(), observer, () -> {
                knownApplication(request.getApplicationKey());
                AppBuild.BuildApplicationResponse link = AppBuild.BuildApplicationResponse.newBuilder()
                        .setApplicationKey(request.getApplicationKey())
                        .setName(request.getName())
                        .setNumber(request.getNumber())
                        .build();
                buildLinks.add(link);
                return link;
            });
        }

        @Override
        public void notifyBuildNameUpdated(AppBuild.BuildNameUpdatedRequest request, StreamObserver<Empty> observer) {
            answer("NotifyBuildNameUpdated " + request.getCurrentName(), observer, () -> {
                boolean renamed = false;
                for (int i = 0; i < buildLinks.size(); i++) {
                    if (buildLinks.get(i).getName().equals(request.getCurrentName())) {
                        buildLinks.set(i, buildLinks.get(i).toBuilder().setName(request.getNewName()).build());
                        renamed = true;
                    }
                }
                if (!renamed) {
                    throw notFound("Build " + request.getCurrentName());
                }
                return Empty.getDefaultInstance();
            });
        }

        @Override
        public void notifyBuildDeleted(AppBuild.BuildDeletedRequest request, StreamObserver<Empty> observer) {
            answer("NotifyBuildDeleted " + request.getName(), observer, () -> {
                boolean removed = buildLinks.removeIf(link -> link.getApplicationKey().equals(request.getApplicationKey())
                        && link.getName().equals(request.getName()) && link.getNumber().equals(request.getNumber()));
                if (!removed) {
                    throw notFound("Build " + request.getName() + "/" + request.getNumber());
                }
                return Empty.getDefaultInstance();
            });
        }
    }

    private class ImportService extends ImportServiceGrpc.ImportServiceImplBase {
        @Override
        public StreamObserver<Import.ImportRequest> importContent(StreamObserver<Import.ImportResponse> observer) {
            List<ByteString> chunks = new ArrayList<>();
            return new StreamObserver<>() {
                @Override
                public void onNext(Import.ImportRequest request) {
                    chunks.add(request.getData());
                }

                @Override
                public void onError(Throwable t) {
                    log.info("ImportContent: stream failed, nothing kept: {}", t.getMessage());
                }

                @Override
                public void onCompleted() {
                    importedContent = ByteString.copyFrom(chunks);
                    log.info("ImportContent: kept {} bytes", importedContent.size());
                    observer.onNext(Import.ImportResponse.getDefaultInstance());
                    observer.onCompleted();
                }
            };
        }

        @Override
        public void exportContent(Import.ExportRequest request, StreamObserver<Import.ExportResponse> observer) {
            ByteString content = importedContent;
            ServerCallStreamObserver<Import.ExportResponse> serverObserver = (ServerCallStreamObserver<Import.ExportResponse>) observer;
            for (int offset = 0; offset < content.size() && !serverObserver.isCancelled(); offset += EXPORT_CHUNK_SIZE) {
                observer.onNext(Import.ExportResponse.newBuilder()
                        .setData(content.substring(offset, Math.min(content.size(), offset + EXPORT_CHUNK_SIZE)))
                        .build());
            }
            log.info("ExportContent: sent {} bytes", content.size());
            observer.onCompleted();
        }
    }

    private class PackagesService extends PackagesServiceGrpc.PackagesServiceImplBase {
        @Override
        public void notifyPackageVersionCreated(PackageVersionCreatedRequest request, StreamObserver<Empty> observer) {
            answer("NotifyPackageVersionCreated " + request.getPackageName(), observer, () -> {
                knownApplication(request.getApplicationKey());
                packageVersions.add(request);
                return Empty.getDefaultInstance();
            });
        }
    }

    private class ProjectService extends ProjectServiceGrpc.ProjectServiceImplBase {
        @Override
        public void notifyProjectRemoval(AppProject.ProjectRemovalRequest request, StreamObserver<Empty> observer) {
            answer("NotifyProjectRemoval " + request.getProjectKey(), observer, () -> {
                applications.values().removeIf(application -> application.getProjectKey().equals(request.getProjectKey()));
                stagesByProject.put(request.getProjectKey(), new ArrayList<>());
                return Empty.getDefaultInstance();
            });
        }
    }

    private class StageService extends StageServiceGrpc.StageServiceImplBase {
        @Override
        public void notifyStageRemoval(AppStage.StageRemovalRequest request, StreamObserver<Empty> observer) {
            answer("NotifyStageRemoval " + request.getProjectKey() + "/" + request.getStage(), observer, () -> {
                if (!stagesOf(request.getProjectKey()).remove(request.getStage())) {
                    throw notFound("Stage " + request.getStage());
                }
                return Empty.getDefaultInstance();
            });
        }

        @Override
        public void getReleaseStage(AppStage.GetReleaseStageRequest request, StreamObserver<AppStage.Stage> observer) {
            answer("GetReleaseStage " + request.getProjectKey(), observer, () -> {
                List<String> stages = stagesOf(request.getProjectKey());
                if (stages.isEmpty()) {
                    throw notFound("Release stage of " + request.getProjectKey());
                }
                return AppStage.Stage.newBuilder()
                        .setName(stages.get(stages.size() - 1))
                        .setProjectKey(request.getProjectKey())
                        .build();
            });
        }
    }

    /**
     * GET /api/v1/system/ping, POST /api/v1/applications and GET /api/v1/applications/{key}, with
     * applications as JSON {"applicationKey", "applicationName", "projectKey"}.
     */
    private class RestServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            String call = request.getMethod() + " " + path;
            int status = serve(request, response, path);
            log.info("{}: {}", call, status);
        }

        private int serve(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
            if (!isAuthorized(request.getHeader("Authorization"))) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Missing or revoked token");
                return HttpServletResponse.SC_UNAUTHORIZED;
            }
            boolean get = "GET".equals(request.getMethod());
            if (get && path.equals("/api/v1/system/ping")) {
                response.setStatus(HttpServletResponse.SC_OK);
                return HttpServletResponse.SC_OK;
            }
            if ("POST".equals(request.getMethod()) && path.equals("/api/v1/applications")) {
                Map<?, ?> fields = mapper.readValue(request.getInputStream(), Map.class);
                Application application = Application.newBuilder()
                        .setApplicationKey(String.valueOf(fields.get("applicationKey")))
                        .setApplicationName(String.valueOf(fields.get("applicationName")))
                        .setProjectKey(String.valueOf(fields.get("projectKey")))
                        .build();
                synchronized (ApptrustServer.this) {
                    applications.put(application.getApplicationKey(), application);
                }
                return writeJson(response, HttpServletResponse.SC_CREATED, application);
            }
            if (get && path.startsWith("/api/v1/applications/")) {
                Application application;
                synchronized (ApptrustServer.this) {
                    application = applications.get(path.substring("/api/v1/applications/".length()));
                }
                if (application != null) {
                    return writeJson(response, HttpServletResponse.SC_OK, application);
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found: " + path);
            return HttpServletResponse.SC_NOT_FOUND;
        }

        private int writeJson(HttpServletResponse response, int status, Application application) throws IOException {
            response.setStatus(status);
            response.setContentType("application/json;charset=utf-8");
            mapper.writeValue(response.getOutputStream(), Map.of(
                    "applicationKey", application.getApplicationKey(),
                    "applicationName", application.getApplicationName(),
                    "projectKey", application.getProjectKey()));
            return status;
        }
    }
}
