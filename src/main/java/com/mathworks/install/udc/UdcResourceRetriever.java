package com.mathworks.install.udc;

import java.util.ResourceBundle;

/**
 * Reads the resource text of each {@link UsageDataCollectorKey} from the UDC resource bundle.
 */
public class UdcResourceRetriever {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.mathworks.install.udc.udc");

    /**
     * @param key - usage data collector key
     * @return the text of the key's line in the bundle
     */
    public String getResourceText(UsageDataCollectorKey key) {
        return bundle.getString(key.getKeyText());
    }
}
