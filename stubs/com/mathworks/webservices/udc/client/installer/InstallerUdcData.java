// Stand-in for the UDC client's installer XML record: the root element of the installer's data.
package com.mathworks.webservices.udc.client.installer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "installerUdcData")
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallerUdcData {

    private String releaseFamily;
    private final List<ProductData> productData = new ArrayList<>();
    private final List<PanelData> panelData = new ArrayList<>();
    private final List<GpuInfo> gpuInfo = new ArrayList<>();

    public void setReleaseFamily(String releaseFamily) {
        this.releaseFamily = releaseFamily;
    }

    public List<ProductData> getProductData() {
        return productData;
    }

    public List<PanelData> getPanelData() {
        return panelData;
    }

    public List<GpuInfo> getGpuInfo() {
        return gpuInfo;
    }
}
