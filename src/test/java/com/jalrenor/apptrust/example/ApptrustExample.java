/*
 * Calls the client in an order where each step relies on the one before. It creates the
 * application over HTTP and reads it back. It creates, renames and deletes a build link, then
 * sends a package version and an audit record. It imports content and polls the export until it
 * matches. It removes the release stage, then removes the project last, because that drops the
 * application and its stages. Finally it closes the client.
 */
package com.jalrenor.apptrust.example;

import com.jalrenor.apptrust.client.ApptrustClient;
import com.jalrenor.apptrust.client.ApptrustClientBuilder;
import com.jalrenor.apptrust.client.ApptrustClientBuilderImpl;
import com.jalrenor.apptrust.client.http.HttpClient;
import com.jalrenor.apptrust.client.imports.ImportEntitiesRequest;
import com.jalrenor.apptrust.client.token.BasicTokenProviderImpl;
import com.jalrenor.apptrust.client.token.TokenHolder;
import com.jalrenor.apptrust.entity.audit.AuditRequest;
import com.jalrenor.apptrust.v1.packages.PackageVersionCreatedRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.jfrog.access.client.AccessClient;

/**
 * Runs every job of the client against a running apptrust service (or its stand-in).
 * Arguments: port (8046), application key (example-app), project key (example-project).
 */
public class ApptrustExample {

    public static void main(String[] args) throws InterruptedException {
        // Missing arguments fall back to the defaults, and a non-numeric port throws
        // NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8046;
        String appKey = args.length > 1 ? args[1] : "example-app";
        String projectKey = args.length > 2 ? args[2] : "example-project";

        ApptrustClientBuilder builder = ApptrustClientBuilderImpl.newBuilder()
                .routerPort(port)
                .serviceId("example-service")
                .nodeId("example-node")
                .tokenProvider(new BasicTokenProviderImpl(new AccessClient()));
        ApptrustClient client = builder.create();
        System.out.println("ping: " + client.ping());

        // Creation goes through a separate HttpClient that uses the same builder with its own
        // TokenHolder, because ApplicationClient only reads.
        try (HttpClient http = new HttpClient(builder, new TokenHolder(builder), null)) {
            String json = String.format("{\"applicationKey\":\"%s\",\"applicationName\":\"%s app\",\"projectKey\":\"%s\"}",
                    appKey, appKey, projectKey);
            // Prints null when post returns an empty Optional.
            System.out.println("application created: " + http.post("/applications", json, Map.class).orElse(null));
        }
        System.out.println("application read: " + format(client.applicationClient().getApplication(appKey)));

        var builds = client.buildClient();
        System.out.println("build created: " + format(builds.notifyBuildCreated(appKey, "example-build", "1")));
        // The rename happens before the delete, so the delete has to use the new name.
        builds.notifyBuildNameUpdated("example-build", "example-build-renamed");
        System.out.println("build renamed to example-build-renamed");
        builds.notifyBuildDeleted(appKey, "example-build-renamed", "1");
        System.out.println("build deleted");

        client.packagesClient().notifyPackageCreated(PackageVersionCreatedRequest.newBuilder()
                .setApplicationKey(appKey).setPackageType("maven").setPackageName("example-lib").setPackageVersion("1.0").build());
        System.out.println("package version created: example-lib 1.0");

        client.activityLogClient().AddActivityLog(AuditRequest.newBuilder()
                .setApplicationKey(appKey).setAction("example").setDescription("example run").build());
        System.out.println("activity log added");

        byte[] content = new byte[200_000];
        // 200,000 bytes of 'x' are sent as four chunks.
        Arrays.fill(content, (byte) 'x');
        System.out.println("import: " + client.importClient().importEntities(new ImportEntitiesRequest(content)));
        // The import stream completes on the server after importEntities returns, so wait for it.
        byte[] exported = client.importClient().exportEntities();
        // Waits up to 50 polls of 100 ms, about five seconds, for the export to match.
        for (int i = 0; i < 50 && !Arrays.equals(content, exported); i++) {
            Thread.sleep(100);
            exported = client.importClient().exportEntities();
        }
        System.out.println("exported " + exported.length + " bytes, same as imported: " + Arrays.equals(content, exported));

        var stages = client.stageClient();
        System.out.println("release stage: " + format(stages.getReleaseStage(projectKey)));
        // The release stage is read again and its name used directly, so a failed read, which
        // returns null, ends the run with NullPointerException.
        stages.onStageRemoval(projectKey, stages.getReleaseStage(projectKey).getName());
        System.out.println("release stage after removing it: " + format(stages.getReleaseStage(projectKey)));

        // Project removal drops the application, so the read after it is expected to print null.
        client.projectClient().onProjectRemoval(projectKey);
        System.out.println("application after project removal: " + format(client.applicationClient().getApplication(appKey)));
        client.close();
        System.out.println("closed");
    }

    /**
     * Puts a multi-line toString onto one line. A null message stays null, which string
     * concatenation then prints as "null".
     */
    private static String format(Object message) {
        return message == null ? null : message.toString().replace('\n', ' ').trim();
    }
}
