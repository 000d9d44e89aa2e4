/*
 * Reads an XML file into an instance of the given JAXB class through a StAX reader with DTD and
 * external-entity support turned off. Any failure, from opening the file to unmarshalling, is
 * logged and yields null.
 */
package com.pelnenor.ncheck.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLUtil {

    private static final Logger LOGGER = LogManager.getLogger(XMLUtil.class);

    public static <T> T convertXMLToObject(Class<T> classType, File configFile) {
        try (InputStream in = new FileInputStream(configFile)) {
            JAXBContext context = JAXBContext.newInstance(classType);
            Unmarshaller un = context.createUnmarshaller();
            // DTDs and external entities are disabled to prevent XXE
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = xif.createXMLStreamReader(in);
            try {
                // The cast is unchecked, and the reader is closed in the finally block before
                // try-with-resources closes the file stream.
                return (T) un.unmarshal(reader);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert to xml", e);
        }
        return null;
    }
}
