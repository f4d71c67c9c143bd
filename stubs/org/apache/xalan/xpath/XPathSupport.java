/*
 * Stand-in for the Xalan 1 XPath API (not served by any registry here): only what
 * LevelTreeMerge and XPathAPI call, handing the work on to javax.xml.xpath.
 */
package org.apache.xalan.xpath;

import javax.xml.namespace.NamespaceContext;

public interface XPathSupport {
    /**
     * The prefixes that xpaths may use, handed to initXPath and execute.
     */
    public NamespaceContext getNamespaceContext();
}
