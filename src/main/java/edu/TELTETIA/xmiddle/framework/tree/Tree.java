package edu.TELTETIA.xmiddle.framework.tree;

import edu.TELTETIA.xmiddle.framework.host.LinkTable;

import java.util.Hashtable;

import org.w3c.dom.Document;

/**
 * A versioned document of one application. The link table tells which of its nodes are shared;
 * whoever builds the tree hands it in with setLinkTable.
 */
public abstract class Tree {
    protected Integer appID;
    protected Hashtable branches;
    protected Document document;
    /**
     * Null until setLinkTable is called.
     */
    protected LinkTable linktable;

    public void setLinkTable(LinkTable linktable) {
        this.linktable = linktable;
    }
}
