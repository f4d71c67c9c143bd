package edu.TELTETIA.xmiddle.framework.lib.protocols;

/**
 * Maps a protocol name to the name of its class.
 */
public interface ProtocolRegistry {
    /**
     * Peer registers the class name of Link under LINK.
     */
    public String getProtocolByName(String objectName);
}
