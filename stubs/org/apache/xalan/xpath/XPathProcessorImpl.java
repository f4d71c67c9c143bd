/*
 * Stand-in for the Xalan 1 XPath API (not served by any registry here): only what
 * LevelTreeMerge and XPathAPI call, handing the work on to javax.xml.xpath.
 */
package org.apache.xalan.xpath;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.SAXException;

public class XPathProcessorImpl {
    /**
     * The support argument is ignored here, unlike Xalan, which keeps it.
     */
    public XPathProcessorImpl(XPathSupport support) {
    }

    /**
     * Compiles expression into xpath; a malformed expression ends in SAXException.
     */
    public void initXPath(XPath xpath, String expression, NamespaceContext namespaceContext) throws SAXException {
        javax.xml.xpath.XPath compiler = XPathFactory.newInstance().newXPath();
        if (namespaceContext != null) compiler.setNamespaceContext(namespaceContext);
        try {
            xpath.expression = compiler.compile(expression);
        } catch (XPathExpressionException e) {
            throw new SAXException(e);
        }
    }
}
