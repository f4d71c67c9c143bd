/*
 * Checks that the locator reports the local host's listeners of a host after it reads that host's
 * online announcement from the multicast group. It must also keep that host's link table, and
 * report it out of reach once no more announcements come. The test joins the group on the same
 * socket it hands to the locator, and sends the announcement on that socket.
 */
package edu.TELTETIA.xmiddle.controller;

import static org.junit.Assert.*;

import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.lib.HostListener;
import edu.TELTETIA.xmiddle.host.SimpleLocalHost;
import edu.TELTETIA.xmiddle.host.XPathLinkTable;
import java.net.*;
import java.util.concurrent.*;
import org.junit.*;

public class UDPLocatorTest {

    @Test(timeout = 30000) public void hostHeardOnTheGroupComesInReachAndGoesWhenSilent() throws Exception {
        // Listener calls go into a blocking queue, so the test thread can wait for each one with a
        // timeout.
        final BlockingQueue<String> reach = new LinkedBlockingQueue<String>();
        SimpleLocalHost local = new SimpleLocalHost("A", "a");
        local.addHostListener(new HostListener() {
            public void hostInReach(Host h) { reach.add("in " + h.getPrimaryID()); }
            public void hostOutOfReach(Host h) { reach.add("out " + h.getPrimaryID()); }
        });
        MulticastSocket socket = new MulticastSocket(UDPNetwork.PORT);
        InetAddress group = InetAddress.getByName(UDPNetwork.IP);
        socket.joinGroup(group);
        UDPLocator locator = new UDPLocator(local, socket, 1, UDPNetwork.IP, UDPNetwork.PORT, 1024);
        // start() is called while this thread holds the locator's monitor, after the sleep, which
        // gives the state described below.
        synchronized (locator) {
            // the receiver, having read that it sleeps, stands before its wait() on the locator
            Thread.sleep(200);
            locator.start();
        }
        XPathLinkTable links = new XPathLinkTable();
        links.addExport("/doc", new Integer(0));
        // The announcement carries B's IDs, address, port and segment size. It also holds a link
        // table message with /doc exported by application 0, and an empty services element.
        String online = "<online><primaryID>B</primaryID><secondaryID>b</secondaryID><address>127.0.0.1</address>"
            + "<port>5</port><segmentSize>1024</segmentSize>" + links.getLinkTableMessage() + "<services></services></online>";
        socket.send(new DatagramPacket(online.getBytes(), online.length(), group, UDPNetwork.PORT));
        // Up to 10 seconds for the announcement to be read and B reported in reach.
        assertEquals("in B", reach.poll(10, TimeUnit.SECONDS));
        // The locator files B under the address given in its announcement.
        Host b = locator.getHostByAddress("127.0.0.1");
        assertTrue(b.getLinks().isExported("/doc", new Integer(0)));
        // With no further announcements, B must be dropped within 15 seconds. Both waits fit
        // inside the test's 30 second limit.
        assertEquals("out B", reach.poll(15, TimeUnit.SECONDS));
        locator.exit();
        local.exit();
        socket.close();
    }
}
