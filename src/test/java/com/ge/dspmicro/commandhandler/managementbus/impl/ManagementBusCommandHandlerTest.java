/*
 * Tests the command handler against in-process fakes: a Bus that records or throws on publish and
 * keeps the subscribed listener, a Factory whose client really sends requests through Apache
 * HttpClient, a gateway that appends each status to sent, and an identity driven by deviceUUID.
 * JUnit makes a fresh instance per test, so bind binds everything, writes app1's cached config.zip
 * and starts a loopback HTTP server for every test. The server records each request into received
 * and answers with the code in answer. Tests then call processCommand or the bus listener and
 * check the single status the gateway received.
 */
package com.ge.dspmicro.commandhandler.managementbus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandCommInternal;
import com.ge.dspmicro.managementbus.api.command.internal.ICommandStatusListener;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the handler as the host does: services bound through the setters, then commands and
 * statuses. Debug logging is off here, so activate and deactivate never read their context.
 */
public class ManagementBusCommandHandlerTest {

    /**
     * Used to build expected messages from the bundle text instead of copying the strings.
     */
    private static final ManagementBusCommandHandlerResources RESOURCES = ManagementBusCommandHandlerResources.getInstance();
    /**
     * The predix.data.dir system property must be set when the class loads, or Paths.get fails on
     * the null first part; the cached configs the handler uploads are written under this
     * directory.
     */
    private static final Path CACHE = Paths.get(System.getProperty("predix.data.dir"), "appdata", "packagehandler-managementbus", "cachedConfigs");

    private final ManagementBusCommandHandler handler = new ManagementBusCommandHandler();
    private final List<CommandStatus> sent = new ArrayList<>();
    private final Bus bus = new Bus();
    private final Factory factory = new Factory();
    /**
     * Read on every identity call, so a test can set it to null mid-test to make the device count
     * as not enrolled.
     */
    private String deviceUUID = "device-1";

    private HttpServer server;
    /**
     * HTTP status the server replies with; a test sets it to 500 to make an upload fail.
     */
    private int answer = 200;
    /**
     * Stays null until the server gets a request, so a null value proves that no upload was sent.
     */
    private String received;

    /**
     * Fake bus that keeps only the last publish and a single current listener.
     */
    private static class Bus implements ICommandCommInternal {
        ICommandStatusListener listener;
        String appId;
        EdgeCommand command;
        RuntimeException failure;

        @Override
        public void publishCommand(String appId, EdgeCommand command) {
            // Thrown before recording, so appId and command keep their earlier values when a
            // publish fails.
            if (failure != null) {
                throw failure;
            }
            this.appId = appId;
            this.command = command;
        }

        @Override
        public void subscribeCommandStatus(ICommandStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void unsubscribeCommandStatus() {
            listener = null;
        }
    }

    /** Hands out a client that really sends the request, and records the one handed back. */
    private static class Factory implements IPredixCloudHttpClientFactory {
        final CloseableHttpClient apache = HttpClients.createDefault();
        /**
         * IHttpClient has the single method sendRequest; the response is closed as soon as its
         * status code is read, which frees the connection for the next request.
         */
        final IHttpClient client = request -> {
            try (CloseableHttpResponse response = apache.execute(request)) {
                return new HttpResponseWrapper(response.getStatusLine().getStatusCode());
            }
        };
        /**
         * The client last passed to deleteHttpClient; bindingKeepsOneStatusSubscription compares
         * it with client.
         */
        IHttpClient deleted;

        @Override
        public IHttpClient createPredixCloudHttpClient() {
            return client;
        }

        @Override
        public void deleteHttpClient(IHttpClient client) {
            deleted = client;
        }
    }

    @Before
    public void bind() throws Exception {
        handler.setCommandComm(bus);
        // ICloudGateway's single method submitStatus becomes an append, so sent holds the statuses
        // in the order they were submitted.
        handler.setCloudGateway(sent::add);
        handler.setClientIdentity(new IClientIdentity() {
            @Override
            public boolean isEnrolled() {
                // Enrolled exactly when deviceUUID is non-null.
                return deviceUUID != null;
            }

            @Override
            public String getDeviceUUID() {
                return deviceUUID;
            }
        });
        handler.setHttpClientFactory(factory);
        handler.activate(null);

        // createDirectories tolerates an existing directory and Files.write truncates an existing
        // file, so reruns start from the same content.
        Files.createDirectories(CACHE.resolve("app1"));
        Files.write(CACHE.resolve("app1").resolve("config.zip"), "zipped config".getBytes(StandardCharsets.UTF_8));

        // Port 0 lets the OS pick a free port, which serverUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the whole body until read reports the end, so received sees the full multipart
            // payload, e.g. "PUT device-1 multipart/form-data..." followed by the body on the next
            // line.
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Predix-Device-UUID") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        factory.apache.close();
    }

    private EdgeCommand command(String name, String appId, String url) {
        // Every command carries id task-7, which onlyStatus checks; the app id goes into the
        // command handler type field.
        return EdgeCommand.newBuilder().setId("task-7").setCommand(name).setCommandHandlerType(appId).setUrl(url).build();
    }

    private String serverUrl() {
        // The "/" context matches any path, so /config reaches the recording handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    /** The one status sent, checked for its task, state and message. */
    private CommandStatus onlyStatus(TaskStatus state, String message) {
        assertEquals(1, sent.size());
        CommandStatus status = sent.get(0);
        assertEquals("task-7", status.getTaskId());
        assertEquals(state, status.getStatus());
        assertEquals(message, status.getStatusMessage());
        return status;
    }

    private void uploadFails(String appId, String url, String message) {
        // Cleared because uploadFails runs several times in one test and onlyStatus expects
        // exactly one status.
        sent.clear();
        handler.processCommand(command("uploadconfig", appId, url));
        String history = onlyStatus(TaskStatus.FAILURE, message).getStatusDetailedMessage();
        // The detailed message must hold the start line and end with the failure message, e.g.
        // "...No cached config.zip found for app app2.\n".
        assertTrue(history, history.contains(RESOURCES.getString("ManagementBusCommandHandler.uploadConfig.start", appId)) && history.endsWith(message + "\n"));
    }

    @Test
    public void publishesCommandToAppAndReportsDelivered() {
        EdgeCommand command = command("restart", "app1", "");
        handler.processCommand(command);

        assertEquals("app1", bus.appId);
        assertSame(command, bus.command);
        onlyStatus(TaskStatus.DELIVERED, "Command restart published on the management bus to app app1.");
    }

    @Test
    public void relaysAppStatusUnchanged() {
        CommandStatus status = CommandStatus.newBuilder().setTaskId("task-9").setStatus(TaskStatus.SUCCESS).build();
        bus.listener.statusReceived("app1", status);

        assertEquals(1, sent.size());
        assertSame(status, sent.get(0));
    }

    @Test
    public void uploadsConfigAsMultipartWithDeviceUUID() {
        handler.processCommand(command("uploadconfig", "app1", serverUrl()));

        assertTrue(received, received.startsWith("PUT device-1 multipart/form-data"));
        assertTrue(received, received.contains("filename=\"config.zip\""));
        assertTrue(received, received.contains("zipped config"));
        // An upload must not be published on the management bus.
        assertNull(bus.command);
        String history = onlyStatus(TaskStatus.SUCCESS, "The config of app app1 was uploaded.").getStatusDetailedMessage();
        assertTrue(history, history.contains("Uploading the config of app app1.\n"));
    }

    @Test
    public void readsMessagesFromTheBundle() {
        // getString formats its arguments into the pattern: "app1" and 404 yield the failure text
        // shown.
        assertEquals("The config upload of app app1 failed: 404", RESOURCES.getString("ManagementBusCommandHandler.uploadConfig.fail", "app1", 404));
    }

    @Test
    public void reportsFailureWhenPublishCannotReachTheApp() {
        bus.failure = new IllegalStateException("bus is down");
        handler.processCommand(command("restart", "app1", ""));
        String trace = onlyStatus(TaskStatus.FAILURE, "Command restart could not be published on the management bus to app app1.").getStatusDetailedMessage();
        // The detailed message must include the exception's type and message.
        assertTrue(trace, trace.contains("java.lang.IllegalStateException: bus is down"));

        sent.clear();
        handler.unsetCommandComm(bus);
        handler.processCommand(command("restart", "app1", ""));
        onlyStatus(TaskStatus.FAILURE, "Management Bus service not found.");

        sent.clear();
        // A null command must produce no status at all.
        handler.processCommand(null);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void reportsFailureForEachUploadThatCannotBeDone() throws Exception {
        // A config.zip beside cachedConfigs, which the app id ../x would reach as a path; the
        // assertion below requires the handler to answer as if no config existed.
        Files.createDirectories(CACHE.resolveSibling("x"));
        Files.write(CACHE.resolveSibling("x").resolve("config.zip"), new byte[] { 1 });

        uploadFails("app1", "", "The command has no upload URL.");
        uploadFails("app2", serverUrl(), "No cached config.zip found for app app2.");
        uploadFails("../x", serverUrl(), "No cached config.zip found for app ../x.");
        // None of the first three failures may reach the server.
        assertNull(received);
        answer = 500;
        uploadFails("app1", serverUrl(), "The config upload of app app1 failed: 500");

        deviceUUID = null;
        uploadFails("app1", serverUrl(), "The device is not enrolled, so the config cannot be uploaded.");
        deviceUUID = "device-1";
        handler.unsetHttpClientFactory(factory);
        // With the factory unbound, the same not-enrolled failure is expected even though a UUID
        // is set.
        uploadFails("app1", serverUrl(), "The device is not enrolled, so the config cannot be uploaded.");
    }

    @Test
    public void bindingKeepsOneStatusSubscription() {
        // Binding the bus in bind subscribed the handler itself as the status listener.
        assertSame(handler, bus.listener);

        Bus other = new Bus();
        // Binding another bus must drop the subscription on the old one, so only one bus feeds
        // statuses.
        handler.setCommandComm(other);
        assertNull(bus.listener);
        assertSame(handler, other.listener);

        handler.deactivate(null);
        assertNull(other.listener);
        // Deactivating hands the client obtained from the factory back to deleteHttpClient.
        assertSame(factory.client, factory.deleted);
    }
}
