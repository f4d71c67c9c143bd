package edu.TELTETIA.xmiddle.host;

import edu.TELTETIA.xmiddle.framework.host.Host;

/**
 * Host reachable over UDP at an address and port, with the segment size used to split payloads.
 */
public class UDPHost extends Host {

    private String ipaddr;
    private int port;
    private int segmentSize;
    
	protected String primaryID;
	protected String secondaryID;

    /**
     * Without network details the address is null, the port -1 and the segment size left at 0.
     */
    public UDPHost(String primaryID, String secondaryID) {
        this.primaryID = primaryID;
        this.secondaryID = secondaryID;
	    ipaddr = null;
        port = -1;
    }
    
    /**
     * segmentSize is what UDPSender reads as its starting segment.
     */
    public UDPHost(String primaryID, String secondaryID, String ipaddr, int port, int segmentSize) {
        this.primaryID = primaryID;
        this.secondaryID = secondaryID;
        this.ipaddr = ipaddr;
        this.port = port;
        this.segmentSize = segmentSize;
    }

    /** Gets the 'unique' host identifier.
     * This identifier should not change through time nor locations,
     * for example, a UUID.
     *
     * @return The host identifier.
     */
    public Object getPrimaryID() {
        return primaryID;
    }

    /** Gets the 'secondary' host identifier.
     * This identifier is used to differentiate between host that share
     * the same primary identifier. For example, a process identifier.
     *
     * @return The process identifier.
     */
    public Object getSecondaryID() {
        return secondaryID;
    }

    /** Gets the address on this host.
     * This address will be used by other host, so it should be accessible from the exterior.
     *
     * @return A String containing the address.
     */
    public String getAddress() {
        return ipaddr;
    }
    
    public int getPort() {
        return port;
    }
    
    public int getSegmentSize() {
        return segmentSize;
    }
}
