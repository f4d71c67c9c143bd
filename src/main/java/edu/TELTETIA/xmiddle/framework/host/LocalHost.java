package edu.TELTETIA.xmiddle.framework.host;

/**
 * The host this program runs on: it queues requests for its worker thread and is told of hosts
 * coming in and out of reach.
 */
public interface LocalHost extends Runnable {
    public Object getPrimaryID();
    public Object getSecondaryID();
    public LinkTable getLinks();
    /**
     * Peer queues protocol name, host and parameter array, in that order.
     */
    public void queue(Object[] item);
    public void hostInReach(Host host);
    public void hostOutOfReach(Host host);
}
