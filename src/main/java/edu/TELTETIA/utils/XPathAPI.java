/*
 * Evaluates an XPath expression against a DOM node with Xalan's XPath classes and returns the
 * first node of the resulting node set.
 */
package edu.TELTETIA.utils;

import org.apache.xalan.xpath.XObject;
import org.apache.xalan.xpath.XPath;
import org.apache.xalan.xpath.XPathProcessorImpl;
import org.apache.xalan.xpath.XPathSupport;
import org.apache.xalan.xpath.xml.XMLParserLiaisonDefault;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XPathAPI {

    /**
     * The first node that xpath selects from context, or null when none.
     */
    public static Node selectSingleNode(Node context, String xpath) throws SAXException {
        // A fresh liaison supplies DOM support and the namespace context on every call; nothing is
        // kept between calls.
        XPathSupport support = new XMLParserLiaisonDefault();
        XPath path = new XPath();
        // Compiles the expression string into path, with prefixes looked up in the liaison's
        // namespace context.
        new XPathProcessorImpl(support).initXPath(path, xpath, support.getNamespaceContext());
        XObject result = path.execute(support, context, support.getNamespaceContext());
        NodeList nl = result.nodeset();
        // An empty node set gives null.
        return nl.getLength() > 0 ? nl.item(0) : null;
    }
}
