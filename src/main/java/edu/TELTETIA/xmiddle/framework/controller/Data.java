package edu.TELTETIA.xmiddle.framework.controller;

import edu.TELTETIA.xmiddle.framework.host.Host;

/**
 * A payload to or from a host.
 */
public interface Data {
    /**
     * The whole payload, not cut into pieces.
     */
    public byte[] getData();
    /**
     * The payload cut in order into pieces of at most segment bytes.
     */
    public byte[][] getData(int segment);
    public Host getHost();
    public void setHost(Host host);
}
