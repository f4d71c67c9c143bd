/*
 * Holds one row of a link table, with its type code fixed by the constructor used. EXPORT rows
 * keep a source path and local app ID, and LINKED_BY rows add another host's primary ID.
 * LINKED_FROM rows also keep a destination path and remote app ID. Fields a type does not use stay
 * null. getPath and getAppID return the source path and local app ID.
 */
package edu.TELTETIA.xmiddle.host;

/**
 * No equals is defined, so Vector.contains finds a row only by identity.
 */
public class LinkTableItem {

    public static final short EXPORT = 0;
    public static final short LINKED_FROM = 1;
    public static final short LINKED_BY = 2;

    private short type;
    private Object primaryID;
    private Integer remoteAppID;
    private Integer localAppID;
    private String srcPath;
    private String destPath;

	public LinkTableItem(String newSP, Integer newAppID) {
	    type = EXPORT;
	    primaryID = null;
		srcPath = newSP;
		destPath = null;
		remoteAppID = null;
		localAppID = newAppID;
   	}
   	
	/**
	 * LINKED_FROM row.
	 */
	public LinkTableItem(Object primaryID, String newSP, String newDP, Integer newRemoteAppID, Integer newLocalAppID) {
	    type = LINKED_FROM;
	    this.primaryID = primaryID;
		srcPath = newSP;
		destPath = newDP;
		remoteAppID = newRemoteAppID;
		localAppID = newLocalAppID;
	}

	public LinkTableItem(Object primaryID, String newSP, Integer newAppID) {
	    type = LINKED_BY;
	    this.primaryID = primaryID;
		srcPath = newSP;
		destPath = null;
		remoteAppID = null;
		localAppID = newAppID;
   	}
   	
	public short getType() { 
	    return type;
	}
	
    public Object getPrimaryID() {
        return primaryID;
    }
    
	public String getSourcePath() {
 		return srcPath;
 	}
 	
	public String getPath() {
 		return getSourcePath();
 	}

 	public String getDestinationPath() {
 		return destPath;
 	}

 	public Integer getLocalAppID() {
 		return localAppID;
 	}

 	public Integer getAppID() {
 		return getLocalAppID();
 	}
 	
 	public Integer getRemoteAppID() {
 		return remoteAppID;
 	}
}
