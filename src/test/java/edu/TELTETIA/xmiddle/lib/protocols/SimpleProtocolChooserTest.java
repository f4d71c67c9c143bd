/*
 * Checks two things. A chooser built from a request array ends without a session ID when it has no
 * host or the path is not exported. The network refuses to register a session ID twice or to
 * remove one it does not hold. The first test sets the static ProtocolChooser.localhost and
 * network, which stay set for later code in the same JVM.
 */
package edu.TELTETIA.xmiddle.lib.protocols;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import edu.TELTETIA.xmiddle.controller.UDPNetwork;
import edu.TELTETIA.xmiddle.framework.lib.ExistingSessionIDException;
import edu.TELTETIA.xmiddle.framework.lib.InvalidSessionIDException;
import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolChooser;
import edu.TELTETIA.xmiddle.host.SimpleLocalHost;
import edu.TELTETIA.xmiddle.host.UDPHost;

import org.junit.Test;

public class SimpleProtocolChooserTest {

    @Test
    public void abortsBeforeRegisteringWithoutHostOrExport() {
        SimpleLocalHost localhost = new SimpleLocalHost("A", "a");
        ProtocolChooser.localhost = localhost;
        ProtocolChooser.network = new UDPNetwork(localhost, null);
        UDPHost host = new UDPHost("B", "b", "127.0.0.1", 1, 1024);

        // The request array is name, host and arguments, here application "0" and path "/doc",
        // with a null host.
        SimpleProtocolChooser noHost = new SimpleProtocolChooser(new Object[] {"LINK", null, new Object[] {"0", "/doc"}});
        noHost.run();
        // No session ID is built for a request without a host.
        assertNull(noHost.getSessionID());

        // /doc is not exported by application 0, so no session ID is built and nothing registers
        SimpleProtocolChooser notExported = new SimpleProtocolChooser(new Object[] {"LINK", host, new Object[] {"0", "/doc"}});
        notExported.run();
        assertNull(notExported.getSessionID());
        localhost.exit();
    }

    @Test
    public void networkRefusesDuplicateAndUnknownSessions() throws Exception {
        SimpleLocalHost localhost = new SimpleLocalHost("A", "a");
        UDPNetwork network = new UDPNetwork(localhost, null);
        // An instance initialiser sets the session ID directly; run is never called.
        ProtocolChooser chooser = new SimpleProtocolChooser(null) {{ sessionID = "B:A:LINK:0:/doc"; }};
        network.registerSession(chooser);
        try {
            // Registering the same chooser again must throw ExistingSessionIDException.
            network.registerSession(chooser);
            fail("second session with the same ID");
        } catch (ExistingSessionIDException e) {}
        // The first removal succeeds; the second finds no session with that ID.
        network.removeSession("B:A:LINK:0:/doc");
        try {
            network.removeSession("B:A:LINK:0:/doc");
            fail("unknown session removed");
        } catch (InvalidSessionIDException e) {}
        network.exit();
        localhost.exit();
    }
}
