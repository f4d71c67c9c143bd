package edu.TELTETIA.xmiddle.controller;

import edu.TELTETIA.xmiddle.framework.controller.Data;
import edu.TELTETIA.xmiddle.framework.host.Host;

/**
 * A payload to or from a host; outgoing is true for a packet built to be sent and false for one
 * received.
 */
public class DataPacket implements Data {
    private Host host;
    private boolean outgoing;
    private byte[] data;

    public DataPacket(Host host, boolean outgoing, byte[] data) {
        this.host = host;
        this.outgoing = outgoing;
        this.data = data;
    }

    public DataPacket(Host host, boolean outgoing, String data) {
        // Converted with the platform default charset.
        this(host, outgoing, data.getBytes());
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The payload cut in order into pieces of segment bytes, the last one shorter; an empty
     * payload gives one empty piece.
     */
    public byte[][] getData(int segment) {
        // Ceiling division with at least one piece: 10 bytes at segment 4 give 3 pieces of 4, 4
        // and 2; 0 bytes give one empty piece. A segment of 0 throws ArithmeticException.
        int count = Math.max(1, (data.length + segment - 1) / segment);
        byte[][] pieces = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = Math.min(segment, data.length - i * segment);
            pieces[i] = new byte[length];
            System.arraycopy(data, i * segment, pieces[i], 0, length);
        }
        return pieces;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }
}
