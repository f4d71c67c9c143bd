/*
 * Keeps a table from protocol name to protocol class name, which can be filled from and written
 * back to an XML file of protocol elements. init must run first, since every other method uses the
 * table it creates. load passes each parsed entry through registerProtocol, and save writes the
 * table in the form load reads.
 */
package edu.TELTETIA.xmiddle.lib.protocols;

import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolRegistry;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XMLProtocolRegistry registor the Protocols used by the Middleware
 */

public class XMLProtocolRegistry implements ProtocolRegistry {

    // maps the object name to the protocol class name
    private Hashtable protocols;

    /**
     * Replaces any earlier table, so calling it again drops every registration.
     */
    public void init() {
	protocols = new Hashtable();
    }

    /**
     * Registers each <protocol name=".." class=".."/> entry of a file written by save.
     */
    public void load(String fileName) {
	try {
	    FileInputStream file = new FileInputStream(fileName);
	    DOMParser parser = new DOMParser();
	    parser.parse(new InputSource(file));
	    file.close();
	    // Entries are found by tag name anywhere in the document, in document order, not only
	    // directly under the root.
	    NodeList entries = parser.getDocument().getElementsByTagName("protocol");
	    for (int i = 0; i < entries.getLength(); i++) {
		Element entry = (Element)entries.item(i);
		// Class name goes first and name second, matching registerProtocol's order; a repeated
		// name keeps the last entry read.
		registerProtocol(entry.getAttribute("class"), entry.getAttribute("name"));
	    }
	} catch (Exception e) {
	    // A failure is only printed; entries registered before it stay in the table.
	    e.printStackTrace();
	}
    }

    /**
     * Writes the table as <protocols><protocol name=".." class=".."/>...</protocols>.
     */
    public void save(String fileName) {
	Document doc = new DocumentImpl();
	Element root = doc.createElement("protocols");
	doc.appendChild(root);
	// Hashtable key order is not fixed, so entry order in the file can differ between saves.
	Enumeration names = protocols.keys();
	while (names.hasMoreElements()) {
	    String name = (String)names.nextElement();
	    Element entry = doc.createElement("protocol");
	    entry.setAttribute("name", name);
	    entry.setAttribute("class", (String)protocols.get(name));
	    root.appendChild(entry);
	}
	try {
	    FileOutputStream file = new FileOutputStream(fileName);
	    new XMLSerializer(file, new OutputFormat("xml", "UTF-8", true)).serialize(doc);
	    file.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Returns null for a name that was never registered.
     */
    public String getProtocolByName(String objectName) {
	return (String)protocols.get(objectName);
    }

    public void registerProtocol(String protocol_class_name, String object_name) {
	protocols.put(object_name, protocol_class_name);
    }
}
