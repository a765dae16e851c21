/*
 * Exercises the collector base class through an anonymous subclass whose logger appends each
 * message to a list, so tests can assert the exact messages. Tests that only check the log file
 * set disableEvents and go through writeLogFile. Upload and ping tests start a loopback HttpServer
 * whose handler queues each request, and point the udc.url system property at it. The @AfterEach
 * method stops the server and clears the property so no test reaches another's server.
 */
package com.mathworks.install_impl.udc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.install.udc.UdcResourceRetriever;
import com.mathworks.install.udc.UsageDataCollectorKey;
import com.mathworks.instutil.logging.AppLogger;
import com.mathworks.webservices.udc.client.UDCClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractInstallerUsageDataCollectorTest {

    /**
     * Captures the path, headers and body inside the handler, because the body stream is gone once
     * the exchange closes; assertions then run on the test thread.
     */
    private record Request(String path, Headers headers, String body) { }

    /**
     * The logs/udc.log path used under this folder does not exist yet, so the tests also show that
     * the write creates the missing parent folder.
     */
    @TempDir
    Path dir;

    private final List<String> messages = new ArrayList<>();
    /**
     * A blocking queue hands requests from the server's handler thread to the test thread that
     * polls it.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * JUnit creates a new test instance per method by default, so each test gets a fresh
     * collector, message list and queue. Installer and 2 give the client string Installer_2
     * asserted below.
     */
    private final AbstractInstallerUsageDataCollector collector = new AbstractInstallerUsageDataCollector(
            new AppLogger() {
                @Override
                public void logMsg(String message) {
                    messages.add(message);
                }
            }, new UDCClient(), new UdcResourceRetriever(), "Installer", "2") { };

    /** Points udc.url at a loopback server of this test's that records each request and answers status. */
    private void startService(int status) throws IOException {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not collide;
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body));
            // The status is chosen per test (200 for success, 500 for a refused upload); a length
            // of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Uses the port actually bound. The /udc base makes the requests arrive at /udc/events and
        // /udc/ping.
        System.setProperty("udc.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/udc");
    }

    @AfterEach
    void stopService() {
        // Null in tests that never started a server.
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("udc.url");
    }

    private String writeLogFile() throws IOException {
        Path logFile = dir.resolve("logs/udc.log");
        collector.logFileFullPath = logFile.toString();
        // Disabling events keeps these tests off the network, so only the log file is written.
        collector.disableEvents = true;
        collector.prepareDataForTransmission("session-1");
        collector.transmitData();
        return Files.readString(logFile);
    }

    private Request nextRequest() throws InterruptedException {
        // A timed poll rather than take makes a missing request fail the test instead of hanging
        // it.
        Request request = requests.poll(20, TimeUnit.SECONDS);
        assertTrue(request != null, "no request arrived");
        return request;
    }

    @Test
    void recordsGetsAndRemovesData() throws IOException {
        collector.addData(UsageDataCollectorKey.INSTALLER_DATA_EXIT_STATUS, 3);
        assertEquals(3, collector.getData(UsageDataCollectorKey.INSTALLER_DATA_EXIT_STATUS));
        collector.removeData(UsageDataCollectorKey.INSTALLER_DATA_EXIT_STATUS);
        assertNull(collector.getData(UsageDataCollectorKey.INSTALLER_DATA_EXIT_STATUS));

        collector.addData(UsageDataCollectorKey.PRODUCT_DATA_ADD_PRODUCT_DATA,
                Map.of(UsageDataCollectorKey.PRODUCT_DATA_NAME, "Dropped product"));
        collector.addData(UsageDataCollectorKey.PANEL_DATA_ADD_PANEL_DATA,
                Map.of(UsageDataCollectorKey.PANEL_DATA_NAME, "Dropped panel"));
        // Removing a clear key empties the list built by the matching add key, so both Dropped
        // entries vanish while the entries added afterwards survive.
        collector.removeData(UsageDataCollectorKey.PRODUCT_DATA_CLEAR_PRODUCT_DATA);
        collector.removeData(UsageDataCollectorKey.PANEL_DATA_CLEAR_PANEL_DATA);
        collector.addData(UsageDataCollectorKey.PRODUCT_DATA_ADD_PRODUCT_DATA,
                Map.of(UsageDataCollectorKey.PRODUCT_DATA_NAME, "Core"));
        collector.addData(UsageDataCollectorKey.PANEL_DATA_ADD_PANEL_DATA,
                Map.of(UsageDataCollectorKey.PANEL_DATA_NAME, "Welcome"));
        // Spaces around fields are trimmed: VendorA %&# Model 1 becomes gpuVendor VendorA and
        // gpuModel Model 1.
        collector.addData(UsageDataCollectorKey.SESSION_DATA_GPU_INFO,
                List.of("VendorA %&# Model 1 %&# 31.0 %&# 2026-03-01", "VendorB%&#Model 2%&#550%&#2026-05-20"));

        String log = writeLogFile();
        assertFalse(log.contains("Dropped"), log);
        // The XML is formatted, so nested elements start on a new line, indented four spaces per
        // level.
        assertTrue(log.contains("<productData>\n        <name>Core</name>"), log);
        assertTrue(log.contains("<panelData>\n        <name>Welcome</name>"), log);
        assertTrue(log.contains("<gpuUnit>0</gpuUnit>\n        <gpuVendor>VendorA</gpuVendor>\n"
                + "        <gpuModel>Model 1</gpuModel>\n        <gpuDriverVer>31.0</gpuDriverVer>\n"
                + "        <gpuDriverDate>2026-03-01"), log);
        assertTrue(log.contains("<gpuUnit>1</gpuUnit>\n        <gpuVendor>VendorB</gpuVendor>"), log);
    }

    @Test
    void writesLogFileWithXmlThenKeyValuesThenSessionKey() throws IOException {
        collector.addData(UsageDataCollectorKey.INSTALLER_DATA_EXIT_STATUS, 0);
        collector.addData(UsageDataCollectorKey.USAGE_DATA_TOKEN, "secret");
        collector.addData(UsageDataCollectorKey.SESSION_DATA_RELEASE_FAMILY, "R1");

        String log = writeLogFile();
        assertTrue(log.startsWith("<?xml"), log);
        // Only session keys, here releaseFamily, go into the XML. The other keys follow as
        // key:value lines, with token ahead of exitStatus although it was added later, and the
        // session key comes last.
        assertTrue(log.contains("<installerUdcData>\n    <releaseFamily>R1</releaseFamily>\n</installerUdcData>\n"
                + "token:secret\nexitStatus:0\nsessionKey:session-1"), log);
        assertTrue(log.endsWith("sessionKey:session-1"), log);
        // With events disabled, this is the only message logged.
        assertEquals(List.of("Events service disabled."), messages);
    }

    @Test
    void uploadsEventsToTheUdcService() throws Exception {
        startService(200);
        collector.logFileFullPath = dir.resolve("udc.log").toString();
        collector.addData(UsageDataCollectorKey.SESSION_DATA_RELEASE_FAMILY, "R1");
        collector.addData(UsageDataCollectorKey.USAGE_DATA_TOKEN, "secret");
        collector.addData(UsageDataCollectorKey.INSTALLER_DATA_EXIT_STATUS, 3);
        collector.prepareDataForTransmission("session-1");
        collector.transmitData();

        Request request = nextRequest();
        // The token goes only in a header, never in the body. The application version header
        // carries the release family R1, not the version 2.
        assertEquals("/udc/events", request.path());
        assertEquals("secret", request.headers().getFirst("X-UDC-Token"));
        assertEquals("Installer", request.headers().getFirst("X-UDC-Application-Name"));
        assertEquals("R1", request.headers().getFirst("X-UDC-Application-Version"));
        assertEquals("Installer_2", request.headers().getFirst("X-UDC-Client-String"));
        assertEquals(Locale.getDefault().toString(), request.headers().getFirst("X-UDC-Locale"));
        // The exit status travels as its own event tagged with the session key. The XML record
        // travels escaped as the INSTALL_XML_DATA event.
        assertTrue(request.body().contains("<event><eventKey>exitStatus</eventKey><eventData>3</eventData>"
                + "<sessionKey>session-1</sessionKey>"), request.body());
        assertTrue(request.body().contains("<eventKey>INSTALL_XML_DATA</eventKey><eventData>&lt;?xml"), request.body());
        assertTrue(request.body().contains("&lt;releaseFamily&gt;R1&lt;/releaseFamily&gt;"), request.body());
        assertFalse(request.body().contains("secret"), request.body());
        assertEquals(List.of("Submitting event data.", "Event data submitted."), messages);
    }

    @Test
    void refusedUploadIsLoggedAndDefaultTokenIsSent() throws Exception {
        startService(500);
        collector.logFileFullPath = dir.resolve("udc.log").toString();
        collector.prepareDataForTransmission("session-1");
        collector.transmitData();

        // With no token added, the default token is sent. The 500 answer is logged as the second
        // message instead of being thrown out of transmitData.
        assertEquals("YOUR_UDC_TOKEN", nextRequest().headers().getFirst("X-UDC-Token"));
        assertTrue(messages.get(1).startsWith("Events exception: java.io.IOException"), messages.toString());
    }

    @Test
    void pingsTheUdcServiceUnlessEventsAreDisabled() throws Exception {
        startService(200);
        collector.disableEvents = true;
        // Disabled, ping sends nothing; only the second call reaches the server.
        collector.ping();
        collector.disableEvents = false;
        collector.ping();

        Request request = nextRequest();
        assertEquals("/udc/ping", request.path());
        assertEquals("Installer_2", request.headers().getFirst("X-UDC-Client-String"));
        // Waiting one more second confirms that exactly one ping arrived.
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void badInputIsLoggedOrDroppedAndTheRestIsKept() throws IOException {
        collector.logFileFullPath = dir.resolve("logs/udc.log").toString();
        // A non-String name has no matching setter: the error is logged, and the product is
        // written as an empty productData element.
        collector.addData(UsageDataCollectorKey.PRODUCT_DATA_ADD_PRODUCT_DATA,
                Map.of(UsageDataCollectorKey.PRODUCT_DATA_NAME, 7));
        collector.addData(UsageDataCollectorKey.PANEL_DATA_ADD_PANEL_DATA,
                Map.of(UsageDataCollectorKey.PANEL_DATA_NAME, "Welcome"));
        // The identical second panel is not written again, so only one panelData element appears.
        collector.addData(UsageDataCollectorKey.PANEL_DATA_ADD_PANEL_DATA,
                Map.of(UsageDataCollectorKey.PANEL_DATA_NAME, "Welcome"));
        // The date cannot be parsed, so the driver date is left out and gpuDriverVer ends the
        // entry, while the entry itself is kept.
        collector.addData(UsageDataCollectorKey.SESSION_DATA_GPU_INFO, List.of("V%&#M%&#1%&#not a date"));

        String log = writeLogFile();
        assertEquals("Error: Could not find method 'setName(java.lang.Integer)'", messages.get(0));
        assertTrue(log.contains("<productData/>"), log);
        assertEquals(1, log.split("<panelData>", -1).length - 1, log);
        assertTrue(log.contains("<gpuDriverVer>1</gpuDriverVer>\n    </gpuInfo>"), log);
    }
}
