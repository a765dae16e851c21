/*
 * Builds a collector through Guice with no modules, so every constructor argument comes from
 * just-in-time bindings. main then drives it: it sets the log path from the first argument, pings,
 * records session, product, panel and GPU data, prepares the data under a random session key and
 * transmits it.
 */
package com.mathworks.install_impl.udc;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.mathworks.install.udc.UdcResourceRetriever;
import com.mathworks.install.udc.UsageDataCollectorKey;
import com.mathworks.instutil.logging.AppLogger;
import com.mathworks.webservices.udc.client.UDCClient;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An example collector, created the way a caller creates one.
 */
public class ExampleInstallerUsageDataCollector extends AbstractInstallerUsageDataCollector {

    @Inject
    public ExampleInstallerUsageDataCollector(AppLogger appLogger, UDCClient udcClient,
                                              UdcResourceRetriever resourceRetriever) {
        // The name and version form the client string header. In the tests, Installer and 2 give
        // Installer_2, so here it is ExampleInstaller_1.0.
        super(appLogger, udcClient, resourceRetriever, "ExampleInstaller", "1.0");
    }

    /**
     * Records example data and transmits it.
     *
     * @param args - the UDC log file's path
     */
    public static void main(String[] args) {
        ExampleInstallerUsageDataCollector collector =
                Guice.createInjector().getInstance(ExampleInstallerUsageDataCollector.class);
        // Must be set before transmitData, which writes the log file at this path. With no
        // argument, args[0] throws ArrayIndexOutOfBoundsException.
        collector.logFileFullPath = args[0];
        collector.ping();
        collector.addData(UsageDataCollectorKey.SESSION_DATA_RELEASE_FAMILY, "R2026b");
        collector.addData(UsageDataCollectorKey.USAGE_DATA_TOKEN, "example-token");
        collector.addData(UsageDataCollectorKey.INSTALLER_DATA_EXIT_STATUS, 0);
        collector.addData(UsageDataCollectorKey.PRODUCT_DATA_ADD_PRODUCT_DATA,
                Map.of(UsageDataCollectorKey.PRODUCT_DATA_NAME, "Core"));
        collector.addData(UsageDataCollectorKey.PRODUCT_DATA_ADD_PRODUCT_DATA,
                Map.of(UsageDataCollectorKey.PRODUCT_DATA_NAME, "Toolbox"));
        collector.addData(UsageDataCollectorKey.PANEL_DATA_ADD_PANEL_DATA,
                Map.of(UsageDataCollectorKey.PANEL_DATA_NAME, "Welcome"));
        collector.addData(UsageDataCollectorKey.PANEL_DATA_ADD_PANEL_DATA,
                Map.of(UsageDataCollectorKey.PANEL_DATA_NAME, "Confirmation"));
        // Each entry becomes one GPU unit, numbered 0 and 1 in list order, with its fields split
        // into vendor, model, driver version and date.
        collector.addData(UsageDataCollectorKey.SESSION_DATA_GPU_INFO, List.of(
                "VendorA%&#Model 1%&#31.0.15%&#2026-03-01",
                "VendorB%&#Model 2%&#550.40%&#2026-05-20"));
        collector.prepareDataForTransmission(UUID.randomUUID().toString());
        collector.transmitData();
    }
}
