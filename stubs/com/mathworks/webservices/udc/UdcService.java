// Stand-in for the UDC service: listens on loopback at the port of the UDC end point, prints each
// request it gets, events or ping, and answers 200.
package com.mathworks.webservices.udc;

import com.mathworks.mlwebservices.WSEndPoints;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

public class UdcService {

    public static void main(String[] args) throws IOException {
        URI endPoint = URI.create(WSEndPoints.getUDCEndPoint());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), endPoint.getPort()), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            new TreeMap<>(exchange.getRequestHeaders()).forEach(
                    (name, values) -> System.out.println(name + ": " + String.join(", ", values)));
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("UDC service listening on port " + endPoint.getPort());
    }
}
