package edu.TELTETIA.xmiddle.framework.lib;

import edu.TELTETIA.xmiddle.framework.host.Host;

/**
 * Told by the local host when a host comes in or goes out of reach.
 */
public interface HostListener {
    /**
     * Peer registers a ReconciliationHandler as one of these.
     */
    public void hostInReach(Host host);
    public void hostOutOfReach(Host host);
}
