/*
 * Runs the UDP transport classes over two loopback sockets. A sender on socket a sends to socket
 * b, where a listener reads for a host whose port is b's. Every test gets fresh sockets from
 * sockets() and gives them up in close(). One extra thread plays the far side, so blocking calls
 * such as receive and verify can run on the test thread. The tests cover segmented sends, raw
 * datagrams with a receive timeout, and the acknowledger's match, retry and abort paths.
 */
package edu.TELTETIA.xmiddle.controller;

import static org.junit.Assert.*;

import edu.TELTETIA.xmiddle.framework.controller.Data;
import edu.TELTETIA.xmiddle.host.UDPHost;
import java.net.*;
import java.util.concurrent.*;
import org.junit.*;

public class TransportTest {
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    DatagramSocket a, b;
    UDPHost host;
    /**
     * A single worker thread, so the tasks submitted to it run in order. close() closes both
     * sockets before shutdownNow, which ends any receive still blocked on them.
     */
    ExecutorService other = Executors.newSingleThreadExecutor();

    @Before public void sockets() throws Exception {
        // Port 0 lets the system pick a free loopback port, so tests do not clash. The host below
        // is then built with b's actual port.
        a = new DatagramSocket(0, LO);
        b = new DatagramSocket(0, LO);
        host = new UDPHost("B", "b", "127.0.0.1", b.getLocalPort(), 1024);
    }

    @After public void close() { a.close(); b.close(); other.shutdownNow(); }

    /**
     * A two-byte datagram addressed to b, given to the acknowledgers as the message they send on
     * each try.
     */
    DatagramPacket toB() { return new DatagramPacket("HI".getBytes(), 2, LO, b.getLocalPort()); }

    /**
     * Blocks until one datagram reaches b, or throws SocketTimeoutException once a timeout is set
     * on b.
     */
    void receiveAtB() throws Exception { b.receive(new DatagramPacket(new byte[8], 8)); }

    @Test(timeout = 10000) public void payloadOfSeveralSegmentsArrivesWhole() throws Exception {
        final UDPListener listener = new UDPListener(b, host);
        Future<Data> got = other.submit(listener::receive);
        // 2500 bytes exceed the 1024 given to the host, so the payload spans several segments. The
        // i % 251 pattern would show a missing or misplaced segment.
        byte[] payload = new byte[2500];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i % 251);
        assertTrue(new UDPSender(a, host, b.getLocalPort()).send(new DataPacket(host, true, payload)));
        // The five-second limit on get fails the test instead of hanging if the reassembled data
        // never comes.
        assertArrayEquals(payload, got.get(5, TimeUnit.SECONDS).getData());
    }

    @Test public void sendOnAFailingSocketGivesFalse() {
        UDPSender sender = new UDPSender(a, host, b.getLocalPort());
        // Closing a after the sender is built makes its send fail inside, and the sender reports
        // this as false instead of throwing.
        a.close();
        assertFalse(sender.send(new DataPacket(host, true, "HI")));
    }

    @Test public void rawDatagramCarriesReadyAndSilenceGivesNull() throws Exception {
        UDPListener listener = new UDPListener(b, host);
        // With a 200 ms timeout, the second rawReceive has nothing to read and gives null instead
        // of blocking.
        b.setSoTimeout(200);
        assertTrue(new UDPSender(a, host, b.getLocalPort()).rawSend(new DataPacket(host, true, "READY")));
        assertEquals("READY", new String(listener.rawReceive().getData()));
        assertNull(listener.rawReceive());
    }

    @Test(timeout = 2000) public void verifyTrueOnceMatchedWithItsText() throws Exception {
        // Timeout 5000 ms and 2 tries. The far side first waits for the first send to reach b, so
        // verify is already running, then offers a wrong text and then the right one.
        final UDPAcknowledger ack = new UDPAcknowledger(5000, 2, a, "ACK,x", toB());
        Future<Boolean> wrong = other.submit(() -> {
            receiveAtB();
            boolean w = ack.match("ACK,y");
            ack.match("ACK,x");
            return w;
        });
        assertTrue(ack.verify());
        // The text that did not match must have given false from match.
        assertFalse(wrong.get());
    }

    @Test public void verifyFalseAfterItsTriesWhenNothingAnswers() throws Exception {
        // With 100 ms, 2 tries and no answer, verify gives false. b must then hold exactly two
        // sends, and a third read times out after 100 ms.
        assertFalse(new UDPAcknowledger(100, 2, a, "ACK,x", toB()).verify());
        b.setSoTimeout(100);
        receiveAtB();
        receiveAtB();
        try { receiveAtB(); fail("sent more than its tries"); } catch (SocketTimeoutException e) { }
    }

    @Test(timeout = 2000) public void abortEndsVerify() throws Exception {
        final UDPAcknowledger ack = new UDPAcknowledger(5000, 3, a, "ACK,x", toB());
        // Abort comes after the first try reaches b. Otherwise verify could wait up to 3 tries of
        // 5000 ms, past the test's 2 second limit.
        other.submit(() -> { receiveAtB(); ack.abort(); return null; });
        assertFalse(ack.verify());
    }
}
