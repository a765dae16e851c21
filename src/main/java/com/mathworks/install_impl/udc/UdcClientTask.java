package com.mathworks.install_impl.udc;

import com.mathworks.webservices.udc.client.UDCClient;
import com.mathworks.webservices.udc.model.Events;

import java.util.concurrent.Callable;

/**
 * Sends events through the UDC client. Failure is reported by returning the Exception, and null
 * means success.
 */
class UdcClientTask implements Callable<Exception> {

    private final UDCClient udcClient;
    private final Events events;

    UdcClientTask(UDCClient udcClient, Events events) {
        this.udcClient = udcClient;
        this.events = events;
    }

    @Override
    public Exception call() {
        try {
            udcClient.sendEvents(events);
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}
