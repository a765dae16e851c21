// Stand-in for the UDC client's installer XML product entry.
package com.mathworks.webservices.udc.client.installer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProductData {

    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
