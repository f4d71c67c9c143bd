/*
 * Keeps link rows in three Hashtables (exports, linked-from and linked-by), each mapping a local
 * application ID to a Vector of LinkTableItem, and answers prefix queries on XPath strings against
 * them. Element overloads turn the element into a path with Utilities.generateXPath and use the
 * String forms. getLinkTableMessage serialises the export and linked-from rows into a tag string
 * cached in message. setLinks parses such a string back, rebuilding those two tables. Linked-by
 * rows are never serialised or parsed.
 */
package edu.TELTETIA.xmiddle.host;

import edu.TELTETIA.utils.Utilities;
import edu.TELTETIA.xmiddle.framework.host.LinkTable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

public class XPathLinkTable implements LinkTable {

	/**
	 * Caches the result of getLinkTableMessage. setLinks also stores its input here, but each row
	 * it adds resets this to null, so the stored input survives only for a string with no rows.
	 */
	private String message;
	private Hashtable appID_linkedFrom;
	private Hashtable appID_linkedBy;
	private Hashtable appID_exports;
	
	public XPathLinkTable() {
        appID_exports = new Hashtable();
	    appID_linkedBy   = new Hashtable();
	    appID_linkedFrom = new Hashtable();
	}
	
	public XPathLinkTable(String m) {
        appID_exports = new Hashtable();
	    appID_linkedBy   = new Hashtable();
	    appID_linkedFrom = new Hashtable();
	    setLinks(m);
	}
	
	/**
	 * With useLinkedBy false the linked-by table is null. getLinkedByHostList checks for that, but
	 * isLinkedBy, addLinkedBy and getLinkedByList dereference it directly.
	 */
	public XPathLinkTable(boolean useLinkedBy) {
        appID_exports = new Hashtable();
	    appID_linkedFrom = new Hashtable();
	    if (!useLinkedBy) appID_linkedBy = null;
	    else appID_linkedBy   = new Hashtable();
	}
	
	public XPathLinkTable(String m, boolean useLinkedBy) {
	    if (!useLinkedBy) appID_linkedBy = null;
	    else appID_linkedBy   = new Hashtable();
	    appID_linkedFrom = new Hashtable();
        appID_exports = new Hashtable();
	    setLinks(m);
	}
	
	public String getLinkTableMessage() {
	    // A built string is reused until addExport, removeExport, addLinkedFrom, removeLinkedFrom
	    // or addLinkedBy clears message. Hashtable enumeration order is unspecified, so rows under
	    // different app IDs may come out in any order.
	    if (message != null) return message;
	    String linktable = "";
		/* Tag to show the start of the linktable: */
		linktable += "<linktable>";
        /* Links from exports: */
	    Enumeration exp_i = appID_exports.elements();
	    // Each export becomes, for example, <export><appID>3</appID><branch>/a</branch></export>,
	    // the exact layout whose tag lengths setLinks counts on.
	    while (exp_i.hasMoreElements()) {
	        Vector exp_v = (Vector)exp_i.nextElement();
	        for (int i = 0; i < exp_v.size(); i++) {
	            LinkTableItem ltItem = (LinkTableItem)exp_v.elementAt(i);
			    /* Tag for the outer-tier structure */
		        linktable += "<export>";
                /* Tag for localAppID: */
                linktable += "<appID>";
                linktable += ltItem.getAppID();
                linktable += "</appID>";
			    /* Tag for path */
			    linktable += "<branch>";
			    linktable += ltItem.getPath();
			    linktable += "</branch>";
			    /* Close tag for the outer-tier structure */
			    linktable += "</export>";
	        }
	    }
	    /* Links from "linked-from" datastructures: */
	    Enumeration lf_i = appID_linkedFrom.elements();
	    while (lf_i.hasMoreElements()) {
	        Vector lf_v = (Vector)lf_i.nextElement();
	        for (int i = 0; i < lf_v.size(); i++) {
	            LinkTableItem ltItem = (LinkTableItem)lf_v.elementAt(i);
			    /* Opening tag for the outer-tier structure */
			    linktable += "<linkedFrom>";
			    /* Tag for primaryID */
			    linktable += "<primaryID>";
			    // Only primary ID, local app ID and source path are written. The destination path
			    // and remote app ID are not kept, and setLinks rebuilds them as "" and null.
			    linktable += ltItem.getPrimaryID();
			    linktable += "</primaryID>";
                /* Tag for local appID */
                linktable += "<appID>";
                linktable += ltItem.getLocalAppID();
                linktable += "</appID>";
			    /* Tag for path */
			    linktable += "<branch>";
			    linktable += ltItem.getSourcePath();
			    linktable += "</branch>";
			    /* Close tag for the outer-tier structure */
			    linktable += "</linkedFrom>";
	        }
	    }
        //TODO "Linked-by" linktables
		/* Tag to show the end of the linktable: */
		linktable += "</linktable>";
	    message = linktable;
        return message;
	}
	
	public boolean isShared(String path, Integer appID) {
	    return isLinkedFrom(path, appID) || isLinkedBy(path, appID);
	}
	
	public boolean isShared(Element elem, Integer appID) {
	    return isLinkedFrom(elem, appID) || isLinkedBy(elem, appID);
	}
	
	/**
	 * Matches by plain string prefix of the stored destination path. A query for "/doc" finds a
	 * link at "/doc/item[1]" and also one at "/docs". Rows rebuilt by setLinks have destination
	 * "", so they match only an empty query.
	 */
	public boolean isLinkedFrom(String path,Integer appID) {
        Vector vector = (Vector)appID_linkedFrom.get(appID);
	    if (vector == null) return false;
	    for (int i = 0; i < vector.size(); i++) {
	        LinkTableItem item = (LinkTableItem)vector.elementAt(i);
	        if (item.getDestinationPath().startsWith(path)) return true;
	    }
	    return false;
	}
	
	public boolean isLinkedFrom(Element elem, Integer appID) {
	    return isLinkedFrom(Utilities.generateXPath(elem), appID);
	}
	
	/**
	 * Uses the same prefix test and also requires equal primary IDs. setLinks stores primary IDs
	 * as Strings, so those rows match only a String ID.
	 */
	public boolean isLinkedFrom(Object primaryID, String path, Integer appID) {
	    Vector vector = (Vector)appID_linkedFrom.get(appID);
	    if (vector == null) return false;
	    for (int i = 0; i < vector.size(); i++) {
	        LinkTableItem item = (LinkTableItem)vector.elementAt(i);
	        if (item.getDestinationPath().startsWith(path) && item.getPrimaryID().equals(primaryID)) return true;
	    }
	    return false;
	}

	public boolean isLinkedFrom(Object primaryID, Element elem, Integer appID) {
	    return isLinkedFrom(primaryID, Utilities.generateXPath(elem), appID);
	}

	/**
	 * Export and linked-by tests compare against the stored source path, not a destination.
	 */
	public boolean isExported(String path, Integer appID) {
		Vector vector = (Vector)appID_exports.get(appID);
		if (vector == null) return false;
	    for (int i = 0; i < vector.size(); i++) {
	        LinkTableItem item = (LinkTableItem)vector.elementAt(i);
	        if (item.getPath().startsWith(path)) return true;
	    }
	    return false;
	}
	
	public boolean isExported(Element elem, Integer appID) {
	    return isExported(Utilities.generateXPath(elem), appID);
	}	
	public boolean isLinkedBy(Object primaryID, String path, Integer appID) {
	    Vector vector = (Vector)appID_linkedBy.get(appID);
	    if (vector == null) return false;
	    for (int i = 0; i < vector.size(); i++) {
	        LinkTableItem item = (LinkTableItem)vector.elementAt(i);
	        if (item.getPath().startsWith(path) && item.getPrimaryID().equals(primaryID)) return true;
	    }
	    return false;
	}

	public boolean isLinkedBy(Object primaryID, Element elem, Integer appID) {
	    return isLinkedBy(primaryID, Utilities.generateXPath(elem), appID);
	}

	public boolean isLinkedBy(String path,Integer appID) {
	    Vector vector = (Vector)appID_linkedBy.get(appID);
	    if (vector == null) return false;
	    for (int i = 0; i < vector.size(); i++) {
	        LinkTableItem item = (LinkTableItem)vector.elementAt(i);
	        if (item.getPath().startsWith(path)) return true;
	    }
	    return false;
	}
	
	public boolean isLinkedBy(Element elem, Integer appID) {
	    return isLinkedBy(Utilities.generateXPath(elem), appID);
	}
	
	/**
	 * The row is filed under localAppID, and appID goes into the row as its remote app ID. Rows
	 * compare by identity, so a new item is never already contained and each call adds one row,
	 * even for a repeated path.
	 */
	public void addLinkedFrom(Object primaryID, String sourcePath, String destinationPath, Integer appID, Integer localAppID) {
		LinkTableItem item = new LinkTableItem(primaryID, sourcePath, destinationPath, appID, localAppID); 
		Vector vector = (Vector)appID_linkedFrom.get(localAppID);
		message = null;
		if (vector == null) {
			vector = new Vector();
			appID_linkedFrom.put(localAppID, vector);
		} 
		if (!vector.contains(item))
			vector.addElement(item);		
	}
	
	public void addLinkedFrom(Object primaryID, String sourcePath, Element elem, Integer appID, Integer localAppID) {
	    addLinkedFrom(primaryID, sourcePath, Utilities.generateXPath(elem), appID, localAppID);
	}

	/**
	 * Removes only the first row whose destination path equals the argument exactly. An unknown
	 * app ID gives a null Vector, and the resulting exception is printed.
	 */
	public void removeLinkedFrom(String destinationPath, Integer localAppID) {
		message = null;
		try {
            Vector vector = (Vector)appID_linkedFrom.get(localAppID);			
            for (int i = 0; i < vector.size(); i++) { 
                LinkTableItem storedItem = (LinkTableItem)vector.elementAt(i);
                if (storedItem.getDestinationPath().equals(destinationPath)) {
                    vector.removeElementAt(i);
                    return;
                }
            }
	    } catch (Exception e) { e.printStackTrace(); }
	}
	
	public void removeLinkedFrom(Element elem, Integer localAppID) {
	    removeLinkedFrom(Utilities.generateXPath(elem), localAppID);
	}
	
	public void addLinkedBy(Object primaryID, String path, Integer localAppID) {
		LinkTableItem item = new LinkTableItem(primaryID, path, localAppID); 
		Vector vector = (Vector)appID_linkedBy.get(localAppID);
		message = null;
		if (vector == null) {
			vector = new Vector();
			appID_linkedBy.put(localAppID, vector);
		} 
		if (!vector.contains(item))
			vector.addElement(item);		
	}
	
	public void addLinkedBy(Object primaryID, Element elem, Integer localAppID) {
	    addLinkedBy(primaryID, Utilities.generateXPath(elem), localAppID);
	}

	/**
	 * Needs an equal primary ID and an exactly equal path. message is left as is, since linked-by
	 * rows are never serialised.
	 */
	public void removeLinkedBy(Object primaryID, String path, Integer localAppID) {
		try {
            Vector vector = (Vector)appID_linkedBy.get(localAppID);			
            for (int i = 0; i < vector.size(); i++) { 
                LinkTableItem item = (LinkTableItem)vector.elementAt(i);
                if ( item.getPrimaryID().equals(primaryID) && item.getPath().equals(path)) {
                    vector.removeElementAt(i);
                    return;
                }
            }
	    } catch (Exception e) { e.printStackTrace(); }
	}
	
	public void removeLinkedBy(Object primaryID, Element elem, Integer localAppID) {
	    removeLinkedBy(primaryID, Utilities.generateXPath(elem), localAppID);
	}

	/**
	 * Exports are filed under their own app ID and compared by identity, as in addLinkedFrom.
	 */
	public void addExport(String path, Integer appID) {
	    LinkTableItem item = new LinkTableItem(path, appID); 
	    Vector vector = (Vector)appID_exports.get(appID);
	    message = null;
	    if (vector == null) {
	        vector = new Vector();
	        appID_exports.put(appID, vector);
	    }
	    if (!vector.contains(item))
	        vector.addElement(item);
	}
	
	public void addExport(Element elem, Integer appID) {
	    addExport(Utilities.generateXPath(elem), appID);
	}

	/**
	 * Removes only the first exact path match. An unknown app ID is handled as in
	 * removeLinkedFrom.
	 */
	public void removeExport(String path, Integer appID) {
	    message = null;
	    try {
	        Vector vector = (Vector)appID_exports.get(appID);
		    for (int i = 0; i < vector.size(); i++) {
		        LinkTableItem item = (LinkTableItem)vector.elementAt(i);
			    if (item.getPath().equals(path)){
			        vector.removeElementAt(i);
				return;
			    }
		    }
        } catch (Exception e) {e.printStackTrace();}
	}

	public void removeExport(Element elem, Integer appID) {
	    removeExport(Utilities.generateXPath(elem), appID);
	}

	public void setLinks(Object linktable) {
        // The argument must be a String. A string different from message replaces the exports and
        // linked-from tables, and the linked-by table is kept.
        if (!((String)linktable).equals(message)) {
		    message = (String)linktable;
		    appID_linkedFrom = new Hashtable();
		    appID_exports = new Hashtable();
		    // Skips the 11 characters of "<linktable>". Parsing stops at the first text that opens
		    // neither tag, normally "</linktable>".
		    String cpy = message.substring(11,message.length());
		    
			/* Examine content of the linktable until there is nothing more to examine */
			while (cpy.startsWith("<export>")) {
				// 15 skips "<export><appID>", 16 skips "</appID><branch>" and 9 skips "</export>".
				// For "<export><appID>3</appID><branch>/a</branch></export></linktable>" this
				// reads appID "3" and branch "/a", leaving "</linktable>".
				cpy = cpy.substring(15,cpy.length());
				String outAppID = cpy.substring(0,cpy.indexOf("</appID>"));
				cpy = cpy.substring(cpy.indexOf("</appID>") + 16, cpy.length());
				String outBranch = cpy.substring(0,cpy.indexOf("</branch>"));
				cpy = cpy.substring(cpy.indexOf("</export>") + 9,cpy.length());
				// A non-numeric app ID throws NumberFormatException out of setLinks.
				addExport(outBranch,new Integer(outAppID));
			}

			while (cpy.startsWith("<linkedFrom>")) {
				// 23 skips "<linkedFrom><primaryID>", 19 skips "</primaryID><appID>" and 22 skips
				// "</branch></linkedFrom>".
				cpy = cpy.substring(23,cpy.length());
				String inPrimID = cpy.substring(0,cpy.indexOf("</primaryID>"));
				cpy = cpy.substring(cpy.indexOf("</primaryID>") + 19,cpy.length());
				String inAppID = cpy.substring(0,cpy.indexOf("</appID>"));
				cpy = cpy.substring(cpy.indexOf("</appID>") + 16,cpy.length());
				String inBranch = cpy.substring(0,cpy.indexOf("</branch>"));
				cpy = cpy.substring(cpy.indexOf("</branch>") + 22,cpy.length());
				addLinkedFrom(inPrimID, inBranch,"",null,new Integer(inAppID));
			}
				
        }

    }

	/**
	 * Searches rows of every app ID. It returns null rather than an empty enumeration when none
	 * match, so callers must test for null.
	 */
	public Enumeration getLinkedFromHostList(Object primaryID) {
		Vector hosts = new Vector();
		Enumeration e = appID_linkedFrom.elements();
		while (e.hasMoreElements()) {
			Vector v = (Vector)e.nextElement();
			for (int i = 0; i < v.size(); i++) {
				LinkTableItem item = (LinkTableItem)v.elementAt(i);
				if (item.getPrimaryID().equals(primaryID)) hosts.add(item);
			}
		}
		if (hosts.isEmpty()) return null;
		return hosts.elements();
	}

	/**
	 * Runs the same search on linked-by rows, and also returns null when linked-by is disabled.
	 */
	public Enumeration getLinkedByHostList(Object primaryID) {
		Vector hosts = new Vector();
		if (appID_linkedBy == null) return null;
		Enumeration e = appID_linkedBy.elements();
		while (e.hasMoreElements()) {
			Vector v = (Vector)e.nextElement();
			for (int i = 0; i < v.size(); i++) {
				LinkTableItem item = (LinkTableItem)v.elementAt(i);
				if (item.getPrimaryID().equals(primaryID)) hosts.add(item);
			}
		}
	
		if (hosts.isEmpty()) return null;
		return hosts.elements();
	}
	
	/**
	 * Enumerates the per-app Vectors of rows, not the rows themselves.
	 */
	public Enumeration getLinkedFromList() {
	    return appID_linkedFrom.elements();
	}
	
    public Enumeration getLinkedByList() {
	    return appID_linkedBy.elements();
	}
	
	public Enumeration getExportsList() {
	    return appID_exports.elements();
	}

}
