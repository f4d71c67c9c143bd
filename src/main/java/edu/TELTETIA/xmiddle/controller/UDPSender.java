/*
 * Sends a Data payload to one remote UDP host over a DatagramSocket connected in the constructor.
 * send first transmits a comma-separated text header and waits for a reply reading "ACK". It then
 * sends each chunk from data.getData(segment) as its own datagram. rawSend sends the whole payload
 * in one datagram with no header or reply. Both use the address and port set by the constructor.
 */
package edu.TELTETIA.xmiddle.controller;

import edu.TELTETIA.xmiddle.framework.controller.Data;
import edu.TELTETIA.xmiddle.framework.controller.Sender;
import edu.TELTETIA.xmiddle.host.UDPHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSender implements Sender {
    private byte[][] bytes;
    private DatagramSocket socket;
    private DatagramPacket datagram;
    private int segment;
    private UDPHost host;
    private InetAddress address;
    private int port;

    /**
     * Sets an 8000 ms receive timeout, then resolves the address and connects. A failure is
     * printed and construction goes on, leaving address unset.
     */
    public UDPSender(DatagramSocket s, UDPHost uHost, int p) {
        host = uHost;
        socket = s;
        try {
	        socket.setSoTimeout(8000);
            address = InetAddress.getByName(host.getAddress());
            this.port = p;
            socket.connect(address, port);
        }
        catch (SocketException se) { se.printStackTrace(); }
        catch (UnknownHostException se) { se.printStackTrace(); }

        segment = host.getSegmentSize();
    }
    
    public void close() {
        socket.disconnect();
        socket.close();
    }

    public int getSegment() {
        return segment;
	}

    public void setSegment(int segment) {
        this.segment = segment;
	}

	public boolean send(Data data) {
		int i;
		// Every send uses 1024-byte segments, overriding both the host's segment size and
		// setSegment.
		segment = 1024;
		bytes = data.getData(segment);
 		// The header is segment size, index of the last chunk, length of the last chunk and local
 		// port. For example, three chunks ending in a 452-byte one give "1024,2,452,<port>".
 		String notification = (new Integer(segment)).toString()+","
			+((new Integer(bytes.length-1)).toString())
			+","+((new Integer(bytes[bytes.length-1].length)).toString())
			+","+socket.getLocalPort();
		System.out.println("Sending packet size ("+notification+")to remote host at port "+port);
		datagram = new DatagramPacket(notification.getBytes(), notification.getBytes().length, address, port);
		DatagramPacket notificationDatagram = datagram;
		try {
		    socket.send(datagram);
		}
		catch(IOException e1) {
			e1.printStackTrace();
			return false;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		// Three bytes hold exactly "ACK". The finally check trims the text, so a buffer left
		// unfilled (all zeros) compares as "" and send returns false.
		datagram = new DatagramPacket(new byte[3], 3);
		try {
			socket.receive(datagram);
		}
		catch (Exception e)
		{
			try{
				socket.send(notificationDatagram);
			}
			catch(Exception e2) {
				e.printStackTrace();
			}
		}
		finally {
			try {
				if (!(new String(datagram.getData())).trim().equals("ACK")) {
					return false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// Chunks carry no sequence number and get no acknowledgement. The first failed send
		// returns false.
		for(i=0;i<bytes.length;i++) {
			datagram = new DatagramPacket(bytes[i], bytes[i].length, address, port);
			try {
				socket.send(datagram);
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
    }
 
    public boolean rawSend(Data data) {
    	// The payload length becomes the segment size. Any exception returns false without
    	// printing a trace.
    	setSegment(data.getData().length);
		try {
		    datagram = new DatagramPacket(data.getData(), data.getData().length, address, port);
		    socket.send(datagram);
		    return true;
		}
		catch (Exception e)
		{
		    return false;
		}
    }
}
