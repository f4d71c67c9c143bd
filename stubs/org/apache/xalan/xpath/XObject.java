/*
 * Stand-in for the Xalan 1 XPath API (not served by any registry here): only what
 * LevelTreeMerge and XPathAPI call, handing the work on to javax.xml.xpath.
 */
package org.apache.xalan.xpath;

import org.w3c.dom.NodeList;

public class XObject {
    private NodeList nodes;

    public XObject(NodeList nodes) {
        this.nodes = nodes;
    }

    public NodeList nodeset() {
        return nodes;
    }
}
