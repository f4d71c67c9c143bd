package edu.TELTETIA.xmiddle.framework.controller;

/**
 * The receiving end of a session; both receives give null when nothing arrives in time.
 */
public interface Listener {
    /**
     * UDPListener joins segmented datagrams here; rawReceive takes one datagram.
     */
    public Data receive();
    public Data rawReceive();
    public void close();
}
