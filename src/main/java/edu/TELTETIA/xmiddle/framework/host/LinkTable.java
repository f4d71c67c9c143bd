package edu.TELTETIA.xmiddle.framework.host;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * The paths a host exports and links, as one application sees them.
 */
public interface LinkTable {
    /**
     * Each answer holds for one application, named by appID where a method takes one.
     */
    public boolean isShared(Element elem, Integer appID);
    public boolean isExported(String path, Integer appID);
    public String getLinkTableMessage();
    public void setLinks(Object linktable);
    public Enumeration getLinkedFromHostList(Object primaryID);
    public Enumeration getLinkedByHostList(Object primaryID);
    public Enumeration getLinkedFromList();
}
