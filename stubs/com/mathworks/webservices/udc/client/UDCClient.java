// Stand-in for the UDC web service client: posts the events as XML to the UDC service over HTTP,
// and pings it.
package com.mathworks.webservices.udc.client;

import com.mathworks.webservices.udc.model.Events;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class UDCClient {

    private final HttpClient httpClient =
            HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private String token;
    private String applicationName;
    private String applicationVersion;
    private String clientString;
    private String locale;
    private String endPoint;

    public void setToken(String token) {
        this.token = token;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public void setClientString(String clientString) {
        this.clientString = clientString;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * Posts the events to the end point, and throws when the service does not answer with success.
     */
    public void sendEvents(Events events) throws JAXBException, IOException, InterruptedException {
        StringWriter writer = new StringWriter();
        JAXBContext.newInstance(Events.class).createMarshaller().marshal(events, writer);
        HttpRequest request = HttpRequest.newBuilder(URI.create(endPoint))
                .header("Content-Type", "application/xml")
                .header("X-UDC-Token", token)
                .header("X-UDC-Application-Name", applicationName)
                .header("X-UDC-Application-Version", applicationVersion)
                .header("X-UDC-Client-String", clientString)
                .header("X-UDC-Locale", locale)
                .POST(HttpRequest.BodyPublishers.ofString(writer.toString()))
                .build();
        int status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        if (status / 100 != 2) {
            throw new IOException("UDC service answered " + status);
        }
    }

    /**
     * @return whether the service at the end point answered with success
     */
    public boolean ping() {
        HttpRequest request = HttpRequest.newBuilder(URI.create(endPoint))
                .header("X-UDC-Client-String", clientString)
                .build();
        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() / 100 == 2;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
