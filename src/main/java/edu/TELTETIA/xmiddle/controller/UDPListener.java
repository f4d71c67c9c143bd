/*
 * Receives one framed message on a UDP socket: a header datagram of four comma-separated numbers,
 * an ACK sent back, then last+1 payload datagrams joined in order. rawReceive instead takes a
 * single datagram whole. Every receive is bounded by the constructor's timeout, and any failure,
 * including a timeout or a malformed header, makes either method return null.
 */
package edu.TELTETIA.xmiddle.controller;

import edu.TELTETIA.xmiddle.framework.controller.Data;
import edu.TELTETIA.xmiddle.framework.controller.Listener;
import edu.TELTETIA.xmiddle.host.UDPHost;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.StringTokenizer;

/**
 * The receiving end of a UDPSender: reads its notification, answers ACK, then joins the payload
 * datagrams.
 */
public class UDPListener implements Listener {
    private DatagramSocket socket;
    private UDPHost host;

    public UDPListener(DatagramSocket s, UDPHost uHost) {
        socket = s;
        host = uHost;
        try {
            // Bounds every receive, as UDPSender does for its ACK; a timeout gives null.
            socket.setSoTimeout(8000);
        } catch (SocketException se) { se.printStackTrace(); }
    }

    public Data receive() {
        try {
            DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);
            socket.receive(datagram);
            // segment,last chunk index,last chunk length,sender port
            StringTokenizer st = new StringTokenizer(new String(datagram.getData(), 0, datagram.getLength()).trim(), ",");
            int segment = Integer.parseInt(st.nextToken());
            // last is the index of the final chunk: for 2500 bytes in 1024-byte segments the
            // header reads 1024,2,452,port and three payload datagrams follow.
            int last = Integer.parseInt(st.nextToken());
            int lastLength = Integer.parseInt(st.nextToken());
            int port = Integer.parseInt(st.nextToken());
            byte[] ack = "ACK".getBytes();
            // The ACK goes to the header datagram's source address but to the port named in the
            // header, not its source port.
            socket.send(new DatagramPacket(ack, ack.length, datagram.getAddress(), port));
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            for (int i = 0; i <= last; i++) {
                // Each buffer is segment bytes long, so a larger datagram would be cut short.
                datagram = new DatagramPacket(new byte[segment], segment);
                socket.receive(datagram);
                // Chunks are appended in arrival order; for the final one only lastLength bytes
                // are kept.
                payload.write(datagram.getData(), 0, i == last ? lastLength : datagram.getLength());
            }
            return new DataPacket(host, false, payload.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public Data rawReceive() {
        try {
            // A 65535-byte buffer holds any UDP datagram; only the received length is copied out.
            DatagramPacket datagram = new DatagramPacket(new byte[65535], 65535);
            socket.receive(datagram);
            byte[] data = new byte[datagram.getLength()];
            System.arraycopy(datagram.getData(), 0, data, 0, data.length);
            return new DataPacket(host, false, data);
        } catch (Exception e) {
            return null;
        }
    }

    public void close() {
        socket.close();
    }
}
