package edu.TELTETIA.xmiddle.lib.reconciliation;

import edu.TELTETIA.xmiddle.lib.reconciliation.resolutors.Arithmetic;
import edu.TELTETIA.xmiddle.lib.reconciliation.resolutors.Comparison;
import edu.TELTETIA.xmiddle.lib.reconciliation.resolutors.Replacement;
import edu.TELTETIA.xmiddle.lib.reconciliation.resolutors.Strings;

import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Three-way reconciliation of a local tree A and a remote tree B against their last common
 * version, one level of the tree at a time. Conflicting values are settled by the resolutor that
 * the data schema names for the element:
 * &lt;xsd:element name="x"&gt;&lt;xsd:annotation&gt;&lt;xsd:appinfo&gt;
 * &lt;resolutor name="Arithmetic" type="add"/&gt;...
 */
public class LevelTreeReconcile
{

    /**
     * Looked up by getName against the schema's name attribute; the loop does not stop, so with
     * equal names the last one wins.
     */
    private static final Resolutor[] resolutors = { new Arithmetic(), new Comparison(),
						     new Replacement(), new Strings() };

    /**
     * Returns a new document; the inputs stay as they are.
     */
    public static Document reconcile(Document treeA, Document treeB, Document common, Document schema)
    {
	Document result = new DocumentImpl();
	// common must not be null, though its document element may be missing and then counts as no
	// counterpart.
	result.appendChild(reconcileNode(result, treeA.getDocumentElement(), treeB.getDocumentElement(),
					 common.getDocumentElement(), schema));
	return result;
    }

    /**
     * a and b are paired elements; c is their counterpart in the common tree, or null.
     */
    private static Element reconcileNode(Document result, Element a, Element b, Element c, Document schema)
    {
	// A shallow copy of a: its attributes come along, while children are added below.
	Element rec = (Element) result.importNode(a, false);

	// Attributes: the three-way rule; where both sides changed one, the local value stays.
	Vector names = attributeNames(a);
	// The names of A, then those only B has, with no duplicates.
	Vector namesB = attributeNames(b);
	for(int i=0; i<namesB.size(); i++)
	{
	    if(!names.contains(namesB.elementAt(i)))
	    {
		names.addElement(namesB.elementAt(i));
	    }
	}
	for(int i=0; i<names.size(); i++)
	{
	    String name = (String) names.elementAt(i);
	    String va = attribute(a, name);
	    String vb = attribute(b, name);
	    // B's value is taken only where A still holds the common value; a missing attribute counts
	    // as null, so B's removals carry over. With no common element only attributes A lacks take
	    // B's value.
	    if(!same(va, vb) && same(va, attribute(c, name)))
	    {
		if(vb == null)
		{
		    rec.removeAttribute(name);
		}
		else
		{
		    rec.setAttribute(name, vb);
		}
	    }
	}

	// Text value
	String text = reconcileText(a, b, c, schema);
	// The reconciled text takes the place of A's first non-blank text node; blank text nodes are
	// dropped.
	boolean textDone = false;

	// Element children of A, in A's order
	NodeList children = a.getChildNodes();
	for(int i=0; i<children.getLength(); i++)
	{
	    Node child = children.item(i);
	    if(child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
	    {
		if(!textDone && text != null && !child.getNodeValue().trim().equals(""))
		{
		    rec.appendChild(result.createTextNode(text));
		    textDone = true;
		}
	    }
	    else if(child.getNodeType() == Node.ELEMENT_NODE)
	    {
		// Children pair by name and position among namesakes: the second b in A pairs with the
		// second b in B and in common.
		int order = findOrder(a, child);
		Element pairB = findChild(b, child.getNodeName(), order);
		Element pairC = findChild(c, child.getNodeName(), order);
		if(pairB != null)
		{
		    rec.appendChild(reconcileNode(result, (Element) child, pairB, pairC, schema));
		}
		else if(pairC == null)
		{
		    // added by A
		    rec.appendChild(result.importNode(child, true));
		}
		// else deleted by B
	    }
	    else
	    {
		// Comments, processing instructions and other nodes come from A only.
		rec.appendChild(result.importNode(child, true));
	    }
	}
	// A had no non-blank text, so the value goes after the children.
	if(!textDone && text != null)
	{
	    rec.appendChild(result.createTextNode(text));
	}

	// Element children only in B
	children = b.getChildNodes();
	// Elements only in B are appended after all of A's children.
	for(int i=0; i<children.getLength(); i++)
	{
	    Node child = children.item(i);
	    if(child.getNodeType() == Node.ELEMENT_NODE)
	    {
		int order = findOrder(b, child);
		if(findChild(a, child.getNodeName(), order) == null &&
		   findChild(c, child.getNodeName(), order) == null)
		{
		    // added by B; if common has it, A deleted it
		    rec.appendChild(result.importNode(child, true));
		}
	    }
	}
	return rec;
    }

    /**
     * The reconciled text value of a paired element, or null for none.
     */
    private static String reconcileText(Element a, Element b, Element c, Document schema)
    {
	String ta = text(a);
	String tb = text(b);
	String tc = c == null ? null : text(c);
	// Unchanged by B, or both agree: A's value. E.g. a 5, b 5, c 3 gives 5; a 7, b 3, c 3 gives 7.
	if(same(ta, tb) || same(tb, tc))
	{
	    return ta;
	}
	// Only B changed it: a 3, b 8, c 3 gives 8.
	if(same(ta, tc))
	{
	    return tb;
	}

	// Both sides changed it: the schema names the resolutor
	Element resolutor = findResolutor(schema, a.getNodeName());
	String value = null;
	if(resolutor != null)
	{
	    for(int i=0; i<resolutors.length; i++)
	    {
		if(resolutors[i].getName().equals(resolutor.getAttribute("name")))
		{
		    value = resolutors[i].reconcile(ta, tb, tc, resolutor.getAttribute("type"));
		}
	    }
	}
	// No resolutor in the schema, no matching name, or a resolutor giving null keeps A's value.
	if(value == null)
	{
	    System.err.println("Conflict on " + a.getNodeName() + " not resolved, local value '" + ta + "' kept");
	    return ta;
	}
	return value;
    }

    /**
     * The resolutor element in the annotation of the xsd:element of that name, or null.
     */
    private static Element findResolutor(Document schema, String name)
    {
	if(schema == null)
	{
	    return null;
	}
	// Every element at any depth; the first element declaration of that name with a resolutor
	// wins, wherever it sits.
	NodeList elements = schema.getElementsByTagName("*");
	for(int i=0; i<elements.getLength(); i++)
	{
	    Element e = (Element) elements.item(i);
	    if(localName(e).equals("element") && e.getAttribute("name").equals(name))
	    {
		// childNamed passes null through, so a missing annotation or appinfo ends the chain as
		// null.
		Element r = childNamed(childNamed(childNamed(e, "annotation"), "appinfo"), "resolutor");
		if(r != null)
		{
		    return r;
		}
	    }
	}
	return null;
    }

    private static Element childNamed(Element parent, String localName)
    {
	if(parent == null)
	{
	    return null;
	}
	NodeList children = parent.getChildNodes();
	for(int i=0; i<children.getLength(); i++)
	{
	    if(children.item(i).getNodeType() == Node.ELEMENT_NODE &&
	       localName((Element) children.item(i)).equals(localName))
	    {
		return (Element) children.item(i);
	    }
	}
	return null;
    }

    private static String localName(Element e)
    {
	// Drops any prefix: xsd:element gives element, and a name with no colon stays whole.
	return e.getNodeName().substring(e.getNodeName().indexOf(':') + 1);
    }

    /**
     * Same name, attributes and text, and the element children equal pair by pair; white-space
     * only text is ignored.
     */
    public static boolean areNodesEqual(Node a, Node b)
    {
	// Texts compare through same, so two elements without text are equal on that count.
	if(!a.getNodeName().equals(b.getNodeName()) || !same(text(a), text(b)))
	{
	    return false;
	}
	NamedNodeMap attrsA = a.getAttributes();
	NamedNodeMap attrsB = b.getAttributes();
	// Non-element nodes have no attribute map and count as having none.
	int lengthA = attrsA == null ? 0 : attrsA.getLength();
	int lengthB = attrsB == null ? 0 : attrsB.getLength();
	if(lengthA != lengthB)
	{
	    return false;
	}
	for(int i=0; i<lengthA; i++)
	{
	    // Attributes are looked up by name, so their order does not matter.
	    Node attrB = attrsB.getNamedItem(attrsA.item(i).getNodeName());
	    if(attrB == null || !attrB.getNodeValue().equals(attrsA.item(i).getNodeValue()))
	    {
		return false;
	    }
	}
	Vector childrenA = elementChildren(a);
	Vector childrenB = elementChildren(b);
	if(childrenA.size() != childrenB.size())
	{
	    return false;
	}
	// Element children are compared in order, so the same children reordered are not equal.
	for(int i=0; i<childrenA.size(); i++)
	{
	    if(!areNodesEqual((Node) childrenA.elementAt(i), (Node) childrenB.elementAt(i)))
	    {
		return false;
	    }
	}
	return true;
    }

    private static Vector elementChildren(Node node)
    {
	Vector v = new Vector();
	NodeList children = node.getChildNodes();
	for(int i=0; i<children.getLength(); i++)
	{
	    if(children.item(i).getNodeType() == Node.ELEMENT_NODE)
	    {
		v.addElement(children.item(i));
	    }
	}
	return v;
    }

    /**
     * The trimmed text of a node's own text children, or null when it has none.
     */
    private static String text(Node node)
    {
	String text = "";
	NodeList children = node.getChildNodes();
	for(int i=0; i<children.getLength(); i++)
	{
	    if(children.item(i).getNodeType() == Node.TEXT_NODE ||
	       children.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
	    {
		text += children.item(i).getNodeValue();
	    }
	}
	// Text nodes are joined before trimming: " 1" and "2 " give "12".
	text = text.trim();
	// Blank text counts as none, so it equals a missing text.
	return text.equals("") ? null : text;
    }

    private static Vector attributeNames(Element e)
    {
	Vector names = new Vector();
	NamedNodeMap attrs = e.getAttributes();
	for(int i=0; i<attrs.getLength(); i++)
	{
	    names.addElement(attrs.item(i).getNodeName());
	}
	return names;
    }

    private static String attribute(Element e, String name)
    {
	// Absence is told by the attribute node, so a missing attribute never compares equal to a
	// present one.
	if(e == null || e.getAttributeNode(name) == null)
	{
	    return null;
	}
	return e.getAttribute(name);
    }

    private static boolean same(String s1, String s2)
    {
	return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * The position of child among the same-named element children of parent, from 1.
     */
    private static int findOrder(Node parent, Node child)
    {
	// Every earlier sibling of that name counts, whatever its type; the first is 1.
	int order = 1;
	NodeList children = parent.getChildNodes();
	// If child is not among the children, the count of all namesakes plus 1 is returned.
	for(int i=0; i<children.getLength() && children.item(i) != child; i++)
	{
	    if(children.item(i).getNodeName().equals(child.getNodeName()))
	    {
		order++;
	    }
	}
	return order;
    }

    /**
     * The element child of parent with that name at that position among its namesakes, or null.
     */
    private static Element findChild(Node parent, String name, int order)
    {
	if(parent == null)
	{
	    return null;
	}
	NodeList children = parent.getChildNodes();
	for(int i=0; i<children.getLength(); i++)
	{
	    if(children.item(i).getNodeType() == Node.ELEMENT_NODE &&
	       children.item(i).getNodeName().equals(name) && --order == 0)
	    {
		return (Element) children.item(i);
	    }
	}
	return null;
    }
}
