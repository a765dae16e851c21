// Stand-in for the web service end points: both UDC end points are built from the system property
// udc.url, which points at the stand-in UDC service on this machine by default.
package com.mathworks.mlwebservices;

public class WSEndPoints {

    private static String udcUrl() {
        return System.getProperty("udc.url", "http://localhost:18089/udc");
    }

    public static String getUDCEndPoint() {
        return udcUrl() + "/events";
    }

    public static String getUDCPingEndPoint() {
        return udcUrl() + "/ping";
    }
}
