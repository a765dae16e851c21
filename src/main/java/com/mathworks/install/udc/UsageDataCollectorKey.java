package com.mathworks.install.udc;

/**
 * The keys of the installer's usage data. Keys whose text starts with "session." belong to the
 * session portion of the XML record.
 */
public enum UsageDataCollectorKey {
    SESSION_DATA_RELEASE_FAMILY("session.releaseFamily"),
    SESSION_DATA_GPU_INFO("session.gpuInfo"),
    PRODUCT_DATA_ADD_PRODUCT_DATA("product.addProductData"),
    PRODUCT_DATA_CLEAR_PRODUCT_DATA("product.clearProductData"),
    PRODUCT_DATA_NAME("product.name"),
    PANEL_DATA_ADD_PANEL_DATA("panel.addPanelData"),
    PANEL_DATA_CLEAR_PANEL_DATA("panel.clearPanelData"),
    PANEL_DATA_NAME("panel.name"),
    USAGE_DATA_TOKEN("usageData.token"),
    INSTALLER_DATA_EXIT_STATUS("installer.exitStatus");

    private final String keyText;

    UsageDataCollectorKey(String keyText) {
        this.keyText = keyText;
    }

    /**
     * @return the key's text, which also names its line in the UDC resource bundle
     */
    public String getKeyText() {
        return keyText;
    }
}
