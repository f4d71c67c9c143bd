package edu.TELTETIA.xmiddle.lib.protocols;

import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolRegistry;

import java.util.Hashtable;

/**
 * The XMLProtocolRegistry registor the Protocols used by the Middleware
 */

public class XMLProtocolRegistry implements ProtocolRegistry {

    // maps the object name to the protocol class name
    private Hashtable protocols;

    public void init() {
	// Must run before registerProtocol or getProtocolByName; until then the table is null.
	protocols = new Hashtable();
    }

    public void load(String fileName) {
    }

    public void save(String fileName) {
    }

    public String getProtocolByName(String objectName) {
	return (String)protocols.get(objectName);
    }

    /**
     * The parameter order is (class, name), but the table is keyed by name. Registering a name
     * again replaces its class.
     */
    public void registerProtocol(String protocol_class_name, String object_name) {
	protocols.put(object_name, protocol_class_name);
    }
}
