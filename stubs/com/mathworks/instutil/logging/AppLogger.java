// Stand-in for the installer's application logger: writes each message to standard error.
package com.mathworks.instutil.logging;

public class AppLogger {

    public void logMsg(String message) {
        System.err.println(message);
    }
}
