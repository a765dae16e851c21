// Stand-in for the UDC client's installer XML object factory.
package com.mathworks.webservices.udc.client.installer;

public class ObjectFactory {

    public InstallerUdcData createInstallerUdcData() {
        return new InstallerUdcData();
    }

    public ProductData createProductData() {
        return new ProductData();
    }

    public PanelData createPanelData() {
        return new PanelData();
    }

    public GpuInfo createGpuInfo() {
        return new GpuInfo();
    }
}
