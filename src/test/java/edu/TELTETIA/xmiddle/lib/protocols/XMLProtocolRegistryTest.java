/*
 * Tests the XML protocol registry. Class names are stored under a protocol name and looked up by
 * that name. A registry saved to a temporary file loads into a fresh one with the same entries.
 */
package edu.TELTETIA.xmiddle.lib.protocols;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLProtocolRegistryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void registersAndLooksUpByName() {
        XMLProtocolRegistry registry = new XMLProtocolRegistry();
        // init is called before any use, in both tests.
        registry.init();
        registry.registerProtocol("a.Old", "sync");
        // A second class under the same name replaces the first. Lookup is by protocol name, so a
        // class name finds nothing.
        registry.registerProtocol("a.Sync", "sync");
        assertEquals("a.Sync", registry.getProtocolByName("sync"));
        assertNull(registry.getProtocolByName("a.Sync"));
    }

    @Test
    public void savedRegistryLoadsIntoANewOne() throws Exception {
        XMLProtocolRegistry registry = new XMLProtocolRegistry();
        registry.init();
        registry.registerProtocol("a.Sync", "sync");
        registry.registerProtocol("b.Link", "link");
        // The TemporaryFolder rule removes the folder and this file after the test.
        String file = new File(folder.getRoot(), "protocols.xml").getPath();
        registry.save(file);

        XMLProtocolRegistry loaded = new XMLProtocolRegistry();
        loaded.init();
        // The fresh registry is also initialised before load reads the saved entries into it.
        loaded.load(file);
        assertEquals("a.Sync", loaded.getProtocolByName("sync"));
        assertEquals("b.Link", loaded.getProtocolByName("link"));
    }
}
