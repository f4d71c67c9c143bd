/*
 * Stand-in for the Xalan 1 XPath API (not served by any registry here): only what
 * LevelTreeMerge and XPathAPI call, handing the work on to javax.xml.xpath.
 */
package org.apache.xalan.xpath;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XPath {
    /** Set by XPathProcessorImpl.initXPath. */
    XPathExpression expression;

    /**
     * Evaluates the compiled expression against contextNode.
     */
    public XObject execute(XPathSupport support, Node contextNode, NamespaceContext namespaceContext) throws SAXException {
        try {
            // Only node-set results work here; Xalan also returns numbers, strings and booleans.
            return new XObject((NodeList)expression.evaluate(contextNode, XPathConstants.NODESET));
        } catch (XPathExpressionException e) {
            throw new SAXException(e);
        }
    }
}
