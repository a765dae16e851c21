package com.mathworks.install.udc;

/**
 * Collects usage data for the installer under {@link UsageDataCollectorKey}s.
 */
public interface UsageDataCollector {

    /**
     * Adds a key value pair.
     *
     * @param key   - usage data collector key
     * @param value - the data you want to store with the key
     */
    void addData(UsageDataCollectorKey key, Object value);
}
