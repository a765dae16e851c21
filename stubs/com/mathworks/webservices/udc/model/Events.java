// Stand-in for the UDC model's events: the root element that the UDC client sends.
package com.mathworks.webservices.udc.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "events")
@XmlAccessorType(XmlAccessType.FIELD)
public class Events {

    private final List<Event> event = new ArrayList<>();

    public List<Event> getEvent() {
        return event;
    }
}
