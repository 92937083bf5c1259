package com.jalrenor.apptrust.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.apptrust.client.build.BuildClient;
import com.jalrenor.apptrust.client.exception.ActivityLogCreationException;
import com.jalrenor.apptrust.client.exception.BuildActionException;
import com.jalrenor.apptrust.client.exception.PackageLinkCreationException;
import com.jalrenor.apptrust.client.imports.ImportEntitiesRequest;
import com.jalrenor.apptrust.client.stage.StageClient;
import com.jalrenor.apptrust.entity.audit.AuditRequest;
import com.jalrenor.apptrust.v1.packages.PackageVersionCreatedRequest;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApptrustClientTest extends ServerTestBase {
    private ApptrustClient client;

    /**
     * closeShutsDownBothTransports closes the client itself, so for that test this setup's
     * counterpart closeClient closes an already closed client.
     */
    @BeforeEach
    void createClient() {
        client = builder().create();
    }

    @AfterEach
    void closeClient() {
        client.close();
    }

    @Test
    void createRefusesAnInvalidConfiguration() {
        // Each line changes a single setting on an otherwise valid builder, so the exception can
        // only come from that setting.
        assertThrows(IllegalArgumentException.class, () -> builder().tokenProvider(null).create());
        assertThrows(IllegalArgumentException.class, () -> builder().serviceId(" ").create());
        assertThrows(IllegalArgumentException.class, () -> builder().nodeId("").create());
        assertThrows(IllegalArgumentException.class, () -> builder().authTokenExpirySecs(0).create());
        assertThrows(IllegalArgumentException.class, () -> builder().maxConnections(0).create());
        assertThrows(IllegalArgumentException.class, () -> builder().connectionTimeoutMillis(0).create());
        assertThrows(IllegalArgumentException.class, () -> builder().requestTimeoutMillis(-1).create());
    }

    @Test
    void pingIsTrueAgainstTheServerAndFalseWhenNothingListens() throws Exception {
        assertTrue(client.ping());
        // freePort() gives a port that nothing listens on, so ping has to answer false rather than
        // throw.
        ApptrustClient unreachable = builder().routerPort(freePort()).create();
        assertFalse(unreachable.ping());
        unreachable.close();
    }

    @Test
    void getApplicationAnswersTheServersApplicationOrNullWhenUnknown() {
        // The application is seeded over HTTP because ApplicationClient only reads, and the helper
        // names it "app-read name".
        createApplication("app-read", "proj-read");
        assertEquals("app-read name", client.applicationClient().getApplication("app-read").getApplicationName());
        // An unknown key gives null, not an exception.
        assertNull(client.applicationClient().getApplication("no-such-app"));
    }

    @Test
    void importedBytesComeBackFromExport() throws Exception {
        // 200,000 bytes make four chunks, so the import stream carries more than one message.
        byte[] content = new byte[200_000];
        new Random(7).nextBytes(content);
        ImportEntitiesRequest request = new ImportEntitiesRequest(content);
        assertTrue(request.toImportRequests().size() > 1);

        assertEquals("Import initiated", client.importClient().importEntities(request));
        // The stand-in keeps the bytes once the stream completes, after importEntities returns.
        byte[] exported = client.importClient().exportEntities();
        // Polls up to 50 times at 100 ms intervals, about five seconds, until the export matches.
        for (int i = 0; i < 50 && !Arrays.equals(content, exported); i++) {
            Thread.sleep(100);
            exported = client.importClient().exportEntities();
        }
        assertArrayEquals(content, exported);
    }

    @Test
    void activityLogReachesTheServerAndAFailureIsWrapped() {
        AuditRequest audit = AuditRequest.newBuilder().setApplicationKey("app-audit").setAction("deploy").build();
        client.activityLogClient().AddActivityLog(audit);
        assertTrue(server.getAuditLogs().contains(audit));

        // Revokes the token the provider issued last, which the first audit call needed, so the
        // next audit call is rejected and surfaces as ActivityLogCreationException.
        server.revokeToken(lastToken);
        assertThrows(ActivityLogCreationException.class, () -> client.activityLogClient().AddActivityLog(audit));
    }

    @Test
    void buildLinksFollowTheNotifications() {
        createApplication("app-build", "proj-build");
        BuildClient builds = client.buildClient();
        assertEquals("b1", builds.notifyBuildCreated("app-build", "b1", "7").getName());
        builds.notifyBuildNameUpdated("b1", "b2");
        builds.notifyBuildDeleted("app-build", "b2", "7");
        // The first delete removed the link, so deleting it again fails.
        assertThrows(BuildActionException.class, () -> builds.notifyBuildDeleted("app-build", "b2", "7"));

        BuildActionException failure = assertThrows(BuildActionException.class,
                () -> builds.notifyBuildCreated("no-such-app", "b3", "9"));
        // The failure message names the application key, the build name and the build number.
        assertTrue(failure.getMessage().contains("no-such-app") && failure.getMessage().contains("b3")
                && failure.getMessage().contains("9"), failure.getMessage());
        // A blank build name is refused with IllegalArgumentException, not with
        // BuildActionException.
        assertThrows(IllegalArgumentException.class, () -> builds.notifyBuildCreated("app-build", " ", "1"));
    }

    @Test
    void packageVersionReachesTheServerAndAFailureIsWrapped() {
        createApplication("app-pkg", "proj-pkg");
        PackageVersionCreatedRequest request = PackageVersionCreatedRequest.newBuilder()
                .setApplicationKey("app-pkg").setPackageType("npm").setPackageName("lib").setPackageVersion("1.0").build();
        client.packagesClient().notifyPackageCreated(request);
        assertTrue(server.getPackageVersions().contains(request));

        assertThrows(PackageLinkCreationException.class, () -> client.packagesClient()
                .notifyPackageCreated(request.toBuilder().setApplicationKey("no-such-app").build()));
    }

    @Test
    void removingTheReleaseStageMakesTheStageBeforeItTheReleaseStage() {
        StageClient stages = client.stageClient();
        // The server is started with the stages DEV, QA and PROD, so PROD is the release stage.
        // Once it is removed, QA, the stage before it, becomes the release stage.
        assertEquals("PROD", stages.getReleaseStage("proj-stage").getName());
        stages.onStageRemoval("proj-stage", "PROD");
        assertEquals("QA", stages.getReleaseStage("proj-stage").getName());
        // An empty stage name throws instead of being logged like a failed call.
        assertThrows(IllegalArgumentException.class, () -> stages.onStageRemoval("proj-stage", ""));
    }

    @Test
    void projectRemovalDropsItsApplicationsAndStages() {
        createApplication("app-gone", "proj-gone");
        assertNotNull(client.applicationClient().getApplication("app-gone"));
        client.projectClient().onProjectRemoval("proj-gone");
        // Removing the project drops its application and its stages, so both reads fail and each
        // returns null.
        assertNull(client.applicationClient().getApplication("app-gone"));
        assertNull(client.stageClient().getReleaseStage("proj-gone"));
        assertThrows(IllegalArgumentException.class, () -> client.projectClient().onProjectRemoval(" "));
    }

    @Test
    void closeShutsDownBothTransports() {
        createApplication("app-closed", "proj-closed");
        client.close();
        // After close, both calls report failure in their usual way, false and null, instead of
        // throwing.
        assertFalse(client.ping());
        assertNull(client.applicationClient().getApplication("app-closed"));
    }
}
