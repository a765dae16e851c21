// Stand-in for the UDC client's installer XML utilities: marshals the record with JAXB.
package com.mathworks.webservices.udc.client.installer;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class Utils {

    public String convertInstallerUdcObjToString(InstallerUdcData installerUdcData, boolean formatXML)
            throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(InstallerUdcData.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatXML);
        StringWriter writer = new StringWriter();
        marshaller.marshal(installerUdcData, writer);
        return writer.toString();
    }
}
