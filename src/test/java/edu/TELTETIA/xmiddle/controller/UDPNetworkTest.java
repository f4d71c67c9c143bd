/*
 * Checks that the network's receiver keeps queuing messages on the local host after a malformed
 * one, and queues again after a disconnect and connect. The local host is overridden so that the
 * first element of each queued item lands in a blocking queue the test polls.
 */
package edu.TELTETIA.xmiddle.controller;

import static org.junit.Assert.*;

import edu.TELTETIA.xmiddle.host.SimpleLocalHost;
import java.net.*;
import java.util.concurrent.*;
import org.junit.*;

public class UDPNetworkTest {
    final BlockingQueue<Object> queued = new LinkedBlockingQueue<Object>();
    final SimpleLocalHost local = new SimpleLocalHost("A", "a") {
        // Only the first element of each item is kept. For "AFTER,1" the test expects AFTER, the
        // text before the comma.
        public void queue(Object[] item) { if (item != null) queued.add(item[0]); }
    };
    final DatagramSocket out;

    public UDPNetworkTest() throws Exception { out = new DatagramSocket(); }

    void send(int port, String message) throws Exception {
        out.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getLoopbackAddress(), port));
    }

    @Test(timeout = 20000) public void messagesAreQueuedAfterABadOneAndAfterReconnecting() throws Exception {
        UDPNetwork network = new UDPNetwork(local, null);
        UDPLocator locator = new UDPLocator(local, null, 0, UDPNetwork.IP, UDPNetwork.PORT, UDPNetwork.MAX_SEGMENT);
        network.setLocator(locator);
        assertTrue(network.connect());
        // A message of three empty fields, which must not stop the receiver from queuing the next
        // one.
        send(network.PRIVATE_PORT, ",,,");
        send(network.PRIVATE_PORT, "AFTER,1");
        assertEquals("AFTER", queued.poll(5, TimeUnit.SECONDS));

        // The network's monitor is held from disconnect through connect. LAST is sent while
        // disconnected and must still be queued once connect has run.
        synchronized (network) {
            network.disconnect();
            // ends the receiver's receive; it then stands before its wait() on the network
            send(network.PRIVATE_PORT, "LAST");
            Thread.sleep(500);
            assertTrue(network.connect());
        }
        assertEquals("LAST", queued.poll(5, TimeUnit.SECONDS));
        send(network.PRIVATE_PORT, "RECONNECTED");
        // A message sent after the reconnect shows the receiver is reading again.
        assertEquals("RECONNECTED", queued.poll(5, TimeUnit.SECONDS));
        network.exit();
        locator.exit();
        out.close();
    }
}
