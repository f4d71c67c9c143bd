/*
 * Static helpers for DOM nodes: one hands xpath generation to LevelTreeDiff, the other serialises
 * an element to a string with the Xerces serializer.
 */
package edu.TELTETIA.utils;

import edu.TELTETIA.xmiddle.lib.treediff.LevelTreeDiff;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Utilities {

    /**
     * The xpath of a node in the form LevelTreeDiff writes: /r/a[1]/b[2].
     */
    public static String generateXPath(Node node) {
        return LevelTreeDiff.generateXPath(node);
    }

    /**
     * The node as an XML string.
     */
    public static String printNode(Node node) {
        StringWriter writer = new StringWriter();
        try {
            XMLSerializer serializer = new XMLSerializer(writer, new OutputFormat("xml", "UTF-8", false));
            // Only an Element can be passed; any other node type fails with a ClassCastException,
            // which this method does not catch.
            serializer.serialize((Element)node);
        } catch (IOException e) {
            // On an I/O error the stack trace is printed and whatever the writer already holds is
            // still returned.
            e.printStackTrace();
        }
        return writer.toString();
    }
}
