/*
 * Applies a treediff document, as LevelTreeDiff builds it, to an existing DOM tree in place. merge
 * walks the change entries and resolves each xpath through retrieveNode. Text and attribute
 * changes take effect at once, and only when the target still holds the recorded old value.
 * Deleted elements are only tagged with an LTDmarker attribute, and additions are collected. After
 * every other entry, processDeletions removes the tagged elements, then the additions are sorted
 * by insertOrder and inserted, so positional paths resolve against unchanged positions until that
 * point.
 */
package edu.TELTETIA.xmiddle.lib.treediff;

import java.util.Vector;

import org.apache.xalan.xpath.XObject;
import org.apache.xalan.xpath.XPath;
import org.apache.xalan.xpath.XPathProcessorImpl;
import org.apache.xalan.xpath.XPathSupport;
import org.apache.xalan.xpath.xml.XMLParserLiaisonDefault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LevelTreeMerge
{

    /**
     * Merges the given delta tree in ddfTree into oldTree.
     * The result is contained in oldTree, which is returned; an invalid delta tree gives null.
     */
    public static Document merge(Document oldTree, Document ddfTree)
    {
        Element ddfRoot = ddfTree.getDocumentElement();
        // An empty diff document, or one whose root is not treediff, gives null and leaves oldTree
        // untouched.
        if(ddfRoot == null || !ddfRoot.getNodeName().equals("treediff"))
	{
            System.out.println("merge called with an invalid diff tree");
            return null;
        }

	NodeList changes = ddfRoot.getChildNodes();
	Node entry;
	Vector addtree = new Vector();
	// Applied last to first, so a text node removed at once leaves the lower text()[n] indexes of
	// the entries still to come valid.
	for(int a=changes.getLength()-1; a>=0; a--)
	{
	    entry = changes.item(a);
	    if(entry.getNodeName().equals("addsubtree"))
	    {
		// Additions are held back until the tagged deletions have been removed.
		addtree.addElement(entry);
	    }
	    else if(entry.getNodeName().equals("delsubtree"))
	    {
		applyDelete(oldTree, (Element) entry);
	    }
	    else if(entry.getNodeName().equals("changepcdata"))
	    {
		applyChangePCData(oldTree, (Element) entry);
	    }
	    else if(entry.getNodeName().equals("changeattr"))
	    {
		applyChangeAttr(oldTree, (Element) entry);
	    }
	}

	// Removing tagged elements only now keeps the [k] indexes used by the entries above in line
	// with the tree the diff was computed from.
	processDeletions(oldTree.getDocumentElement());

	if(addtree.size() > 0)
	{
	    Object[] adddata = addtree.toArray();
	    // Example: insertOrder values 3, 0, 1 are applied as 0, 1, 3, so lower positions are
	    // filled first. Equal values keep the reversed order in which they were collected.
	    prioritize(adddata);
	    for(int a=0; a<adddata.length; a++)
	    {
		applyAdd(oldTree, (Element) adddata[a]);
	    }

	    return oldTree;
	}

        return oldTree;
    }

    /**
     * Stable bubble sort of the addsubtree entries by numeric insertOrder, ascending. An empty or
     * non-numeric insertOrder throws NumberFormatException.
     */
    private static void prioritize(Object[] e)
    {
	boolean interchange;
	Object swap;

	interchange = true;

	while(interchange == true)
	{
	    interchange = false;
            for(int a=0; a<e.length-1; a++)
            {
                if(Integer.parseInt(((Element)e[a]).getAttribute("insertOrder")) > Integer.parseInt(((Element)e[a+1]).getAttribute("insertOrder")))
		{
		    swap = e[a];	// -- interchange a and a+1
		    e[a] = e[a+1];
		    e[a+1] = swap;
		    interchange = true;
		}
	    }
	}
    }

    private static void processDeletions(Node node)
    {
	Node child;
        NodeList children;
	boolean dirty = true;

	while(dirty == true)
	{
	    dirty = false;
	    // The child list is live, so each removal restarts the scan from the first child. The loop
	    // ends once a full pass removes nothing.
	    children = node.getChildNodes();
            for(int a=0; a<children.getLength(); a++)
            {
		child = children.item(a);
		if(child instanceof Element && ((Element)child).getAttribute("LTDmarker").equals("t"))
		{
		    node.removeChild(child);
		    dirty = true;
		    break;
		}
		// Unmarked children are searched recursively, and a removed element's subtree is never
		// visited.
		processDeletions(child);
	    }
	}
    }


    private static void applyAdd(Document oldTree, Element add)
    {
	Node parentNode = retrieveNode(oldTree, add.getAttribute("xpathparent"));
	if(parentNode == null)
	{
	    System.err.println("Addition aborted, parent xpath expression failed.");
	    return;
	}

	Node leftSibling = null;
	// An empty sibling path means the node is inserted as the first child.
	if(!add.getAttribute("xpathleftsibling").equals(""))
	{
	    leftSibling = retrieveNode(oldTree, add.getAttribute("xpathleftsibling"));
	    if(leftSibling == null)
	    {
		System.err.println("Addition aborted, sibling xpath expression failed");
		return;
	    }
	}

	NodeList nl = add.getChildNodes();
	// When the entry does not hold exactly one child node, only its first element child is
	// inserted, and nothing is added if it has none.
	if(nl.getLength() != 1)
	{
	    for(int a=0; a<nl.getLength(); a++)
	    {
		if(nl.item(a).getNodeType() == Node.ELEMENT_NODE)
		{
                    Node newNode = oldTree.importNode(nl.item(a), true);
		    if(leftSibling == null)
		    {
			if(parentNode.getChildNodes().getLength() == 0)
			{
			    parentNode.appendChild(newNode);
			}
			else
			{
			    parentNode.insertBefore(newNode, parentNode.getFirstChild());
			}
		    }
		    else
		    {
			Node following = leftSibling.getNextSibling();
			if(following == null)
			{
			    parentNode.appendChild(newNode);
			}
			else
			{
			    parentNode.insertBefore(newNode,following);
			}
		    }
		    return;
		}
	    }
	    return;
	}


        // A single child is imported whatever its node type, then placed right after the left
        // sibling, or at the front when there is none.
        Node newNode = oldTree.importNode(nl.item(0), true);

	if(leftSibling == null)
	{
	    if(parentNode.getChildNodes().getLength() == 0)
	    {
		parentNode.appendChild(newNode);
	    }
	    else
	    {
		parentNode.insertBefore(newNode, parentNode.getFirstChild());
	    }
	}
	else
	{
	    Node following = leftSibling.getNextSibling();
	    if(following == null)
	    {
		parentNode.appendChild(newNode);
	    }
	    else
	    {
		parentNode.insertBefore(newNode,following);
	    }
	}
    }


    private static void applyDelete(Document oldTree, Element del)
    {
	// The path is resolved before any tagged element is removed, so it still matches the old
	// positions.
	Node delNode = retrieveNode(oldTree, del.getAttribute("xpath"));
	if(delNode == null)
	{
	    System.err.println("Deletion aborted");
	    return;
	}

	// Non-element nodes have no attributes to mark, so they are removed at once. This changes
	// sibling counts only for higher text xpaths, whose entries merge has already applied.
	if( delNode instanceof Element )
	{
	    ((Element)delNode).setAttribute("LTDmarker", "t");
	}
	else
	{
	    delNode.getParentNode().removeChild(delNode);
	}
    }


    private static void applyChangePCData(Document oldTree, Element e)
    {
	Node node = retrieveNode(oldTree, e.getAttribute("xpath"));
	if(node == null)
	{
	    System.err.println("PCDATA change aborted: xpath failed");
	    return;
	}

	// The xpath names the text node itself; an element's path stands for its first child.
	if(node.getNodeType() != Node.TEXT_NODE) node = node.getFirstChild();
	if(node == null || node.getNodeType() != Node.TEXT_NODE)
	{
	    System.err.println("PCDATA change aborted: no text node");
	    return;
	}

	// The new value is written only when the current text equals oldvalue exactly.
	if(!node.getNodeValue().equals(e.getAttribute("oldvalue")))
	{
	    System.err.println("PCDATA change aborted: mismatch in old value");
	    System.out.println("  is: '"+node.getNodeValue()+"'");
	    System.out.println(" old: '"+e.getAttribute("oldvalue")+"'");
	    System.out.println(" new: '"+e.getAttribute("newvalue")+"'");
	    return;
	}

	node.setNodeValue(e.getAttribute("newvalue"));
    }


    private static void applyChangeAttr(Document oldTree, Element e)
    {
	Node node = retrieveNode(oldTree, e.getAttribute("xpath"));
	if(node == null)
	{
	    System.err.println("Attribute change aborted: xpath failed");
	    return;
	}

        Element applyNode = (Element) node;

	Element attrNode;
	NodeList changelist = e.getChildNodes();
	for(int a=0; a<changelist.getLength(); a++)
	{
	    if(changelist.item(a).getNodeName().equals("attribute"))
	    {
		attrNode = (Element) changelist.item(a);
		// Each attribute changes only if its current value equals oldvalue. An absent attribute
		// reads as the empty string, so it matches only an empty oldvalue.
		if(applyNode.getAttribute(attrNode.getAttribute("name")).equals(attrNode.getAttribute("oldvalue")))
		{
		    applyNode.setAttribute(attrNode.getAttribute("name"),
				    attrNode.getAttribute("newvalue"));
		}
		else
		{
		    System.err.println("Attribute mismatch, "
									+ attrNode.getAttribute("oldvalue") + " "
					+ applyNode.getAttribute(attrNode.getAttribute("name"))
					+" update aborted");
		}
	    }
	}
    }

    private static Node retrieveNode(Document tree, String xpath)
    {
	// A fresh Xalan processor is built for each lookup, and the path is evaluated with the
	// document element as the context node.
	XPathSupport myXPathSupport = new XMLParserLiaisonDefault();
	XPath myXPath = new XPath();
	XPathProcessorImpl xpathProcessor= new XPathProcessorImpl(myXPathSupport);
	NodeList nl=null;

	try
	{
	    xpathProcessor.initXPath(myXPath, xpath, myXPathSupport.getNamespaceContext());
	    XObject myResult = myXPath.execute(myXPathSupport,
					       tree.getDocumentElement(), myXPathSupport.getNamespaceContext());
	    nl = myResult.nodeset();
	}
	catch(SAXException e)
	{
	    System.err.println("XPath execution failed on "+xpath);
	    System.err.println(e);
	    return null;
	}

	// Exactly one matching node is required. No match, or several, prints a message and gives
	// null, and each caller then skips its entry.
	if(nl.getLength() != 1)
	{
	    System.err.println("Ambiguous XPath found, not leading to a single node.");
	    System.err.println("Result list length: "+nl.getLength());
	    if(nl.getLength() > 0)
	    {
		for(int a=0; a<nl.getLength(); a++)
		{
		    System.err.println(nl.item(a).getNodeName());
		}
	    }
	    return null;
	}

	return nl.item(0);
    }

}
