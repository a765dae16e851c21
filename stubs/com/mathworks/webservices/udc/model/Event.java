// Stand-in for the UDC model's event: one usage data entry of a session.
package com.mathworks.webservices.udc.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Event {

    private String eventKey;
    private String eventData;
    private String sessionKey;
    private Date eventDate;
    private String applicationComponent;

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setApplicationComponent(String applicationComponent) {
        this.applicationComponent = applicationComponent;
    }
}
