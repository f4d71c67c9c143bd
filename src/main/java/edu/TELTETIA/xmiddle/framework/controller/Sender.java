package edu.TELTETIA.xmiddle.framework.controller;

/**
 * The sending end of a session.
 */
public interface Sender {
    public boolean send(Data data);
    /**
     * Pairs with Listener.rawReceive, which reads one datagram as it arrives.
     */
    public boolean rawSend(Data data);
    public void close();
}
