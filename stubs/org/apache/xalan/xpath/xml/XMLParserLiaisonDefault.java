/*
 * Stand-in for the Xalan 1 XPath API (not served by any registry here): only what
 * LevelTreeMerge and XPathAPI call, handing the work on to javax.xml.xpath.
 */
package org.apache.xalan.xpath.xml;

import javax.xml.namespace.NamespaceContext;

import org.apache.xalan.xpath.XPathSupport;

public class XMLParserLiaisonDefault implements XPathSupport {
    /**
     * No prefixes are bound: javax.xml.xpath then reads unprefixed names only.
     */
    public NamespaceContext getNamespaceContext() {
        return null;
    }
}
