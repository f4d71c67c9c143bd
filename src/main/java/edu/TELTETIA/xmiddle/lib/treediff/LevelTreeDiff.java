/*
 * Computes a level-by-level difference between two DOM trees as a flat list of change elements
 * under a treediff root. traverse sorts the children of two matched nodes by name and walks both
 * lists like a sorted merge. A name found only in the new list becomes addsubtree, a name found
 * only in the old list becomes delsubtree, and matched text nodes with different values become
 * changepcdata. Matched elements get attributeDiff and are then recursed into. Each entry locates
 * its target with generateXPath, a positional path into the old or new tree.
 */
package edu.TELTETIA.xmiddle.lib.treediff;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LevelTreeDiff
{

    /**
     * This output document is shared by compute and every helper below, and each helper appends
     * its entry under the treediff root. One compute must therefore finish before the next starts.
     */
    private static Document difftree = null;


    /**
     * Compute the differences between two DOM documents <b>oldDocument</b>
     * (old version) and <b>newDocument</b> (new version). The result is a
     * <code>&lt;treediff&gt;</code> tree holding the changes.
     *
     * @return Document with differences
     */
    public static Document compute(Document oldDocument, Document newDocument)
    {
	difftree = null;
        Element oldTree = oldDocument.getDocumentElement();
        Element newTree = newDocument.getDocumentElement();

	difftree = new DocumentImpl();
	difftree.appendChild(difftree.createElement("treediff"));

	traverse(oldTree, newTree);

        return difftree;
    }


    private static void traverse(Node oldNode, Node newNode)
    {
	NodeList oldChildren = oldNode.getChildNodes();
	NodeList newChildren = newNode.getChildNodes();
        ListEntry[] oldList = new ListEntry[oldChildren.getLength()];
        ListEntry[] newList = new ListEntry[newChildren.getLength()];
	int a;
	int b;
        for(a=0; a < oldChildren.getLength(); a++)
        {
            oldList[a] = new ListEntry(oldChildren.item(a).getNodeName(),
                                       oldChildren.item(a));
        }
	for(a=0; a < newChildren.getLength(); a++)
        {
            newList[a] = new ListEntry(newChildren.item(a).getNodeName(),
                                       newChildren.item(a));
        }
        // Sorting by name lets both lists be merged like sorted sequences. The sort is stable, so
        // the k-th child of a given name in the old list pairs with the k-th child of that name in
        // the new list.
        bubbleSort(oldList);
        bubbleSort(newList);
	a = 0;
	b = 0;
        while(a < oldList.length && b < newList.length)
        {
            // New names that sort before the current old name exist only in the new tree and
            // become additions. The parent path comes from the old tree, while the left sibling
            // and position come from the new tree.
            while(b < newList.length &&
		  oldList[a].name.compareTo(newList[b].name) > 0)
            {
		Node previousSibling = newList[b].node.getPreviousSibling();
		addSubtree(oldList[a].node.getParentNode(),
			   newList[b].node,
			   previousSibling,
			   findOrder(newChildren, newList[b].node));
		b++;
	    }
	    if(b>=newList.length)
	    {
		break;
	    }
            // Old names that sort before the current new name are gone from the new tree and
            // become deletions.
            while(a < oldList.length &&
		  oldList[a].name.compareTo(newList[b].name) < 0)
            {
		deleteSubtree(oldList[a].node);
		a++;
	    }
	    if(a>=oldList.length)
	    {
		break;
	    }
            // Example: old children b, c and new children a, c give an addition of a and a
            // deletion of b. The two c nodes are then compared attribute by attribute and recursed
            // into.
            if(oldList[a].name.compareTo(newList[b].name) == 0)
            {
		// Text nodes share the name "#text". A change is recorded against the text node's own
		// path, so applyChangePCData finds it among mixed content.
		if(oldList[a].node.getNodeType() == Node.TEXT_NODE)
                {
                    if(!oldList[a].node.getNodeValue().equals(newList[b].node.getNodeValue()))
                    {
			textDiff(oldList[a].node,
				 oldList[a].node.getNodeValue(),
				 newList[b].node.getNodeValue());
		    }
                }
                else
                {
		    attributeDiff(oldList[a].node, newList[b].node);
                    traverse(oldList[a].node,newList[b].node);
                }
		a++;
		b++;
	    }
        }
	// Once one list runs out, whatever remains in the other is all deleted or all added. Here the
	// parent path is taken from the new node.
	if(a<oldList.length)
	{
	    while(a<oldList.length)
	    {
		deleteSubtree(oldList[a].node);
		a++;
	    }
            return;
	}
	if(b<newList.length)
	{
	    while(b<newList.length)
	    {
		Node previousSibling = newList[b].node.getPreviousSibling();
		addSubtree(newList[b].node.getParentNode(),
			   newList[b].node,
			   previousSibling,
			   findOrder(newChildren, newList[b].node));
		b++;
	    }

            return;
	}
    }



    private static void attributeDiff(Node old_node, Node new_node)
    {
	// Only the old node's attributes are looked up in the new one, so attributes present only in
	// the new node are not recorded. Nodes without attributes, such as text, return here.
	NamedNodeMap oldAttrs = old_node.getAttributes();
	NamedNodeMap newAttrs = new_node.getAttributes();

	if(oldAttrs == null || newAttrs == null)
	{
            return;
	}

	Element changeattr = difftree.createElement("changeattr");
	boolean bChangeAttr = false;

	for(int a=0; a<oldAttrs.getLength(); a++)
	{
            Node oldAttr = oldAttrs.item(a);
	    Node newAttr = newAttrs.getNamedItem(oldAttr.getNodeName());
	    if(newAttr == null)
	    {
		System.err.println("    WARNING: Attribute mismatch!");
		System.err.println(old_node.getNodeName() + " " + new_node.getNodeName());
		System.err.println(oldAttr.getNodeName());
	    }
	    else if(!oldAttr.getNodeValue().equals(newAttr.getNodeValue()))
	    {
		bChangeAttr = true;
		Element attrChild = difftree.createElement("attribute");
		attrChild.setAttribute("newvalue", newAttr.getNodeValue());
		attrChild.setAttribute("oldvalue", oldAttr.getNodeValue());
		attrChild.setAttribute("name", oldAttr.getNodeName());
		changeattr.appendChild(attrChild);
	    }
	    if(bChangeAttr)
	     {
		 changeattr.setAttribute("xpath", generateXPath(old_node));
		 difftree.getDocumentElement().appendChild(changeattr);
	     }
	}
    }

    private static void textDiff(Node node, String oldval, String newval)
    {
	Element parent = difftree.getDocumentElement();

	Element changevalue = difftree.createElement("changepcdata");
	changevalue.setAttribute("newvalue", newval);
	changevalue.setAttribute("oldvalue", oldval);
	changevalue.setAttribute("xpath", generateXPath(node));
	parent.appendChild(changevalue);
        return;
    }


    private static void addSubtree(Node parentNode, Node subtreeRoot,
				   Node leftSibling, int branchOrder)
    {
	Element parent = difftree.getDocumentElement();

	Element addsubtree  = difftree.createElement("addsubtree");
	addsubtree.setAttribute("xpathparent", generateXPath(parentNode));
	if(leftSibling != null)
	{
	    addsubtree.setAttribute("xpathleftsibling", generateXPath(leftSibling));
	}
	else
	{
	    // An empty left-sibling path means the subtree goes before all existing children.
	    addsubtree.setAttribute("xpathleftsibling", "");
	}
	// insertOrder is the 0-based index from findOrder, and the merge sorts additions by it.
	addsubtree.setAttribute("insertOrder", Integer.toString(branchOrder));
	// The new subtree is deep-copied into the diff, because a node must be imported before it can
	// join another document.
	Node mychild = difftree.importNode(subtreeRoot, true);
	addsubtree.appendChild(mychild);
	parent.appendChild(addsubtree);
    }

    private static void deleteSubtree(Node oldchild)
    {
	Element parent = difftree.getDocumentElement();

	Element delchild  = difftree.createElement("delsubtree");
	delchild.setAttribute("xpath", generateXPath(oldchild));
	parent.appendChild(delchild);
    }

    public static String generateXPath(Node node)
    {
	// Builds the path from the node up to the document element, prepending one step per level.
	// Every step below the root carries a 1-based index among same-named siblings, for example
	// /doc/item[2]/text()[1], while the root step has no index.
	String xpath = new String();
	Node tn=node;

	while(tn!=null && tn.getNodeType()!=Node.DOCUMENT_NODE)
	{
            if(tn.getParentNode()==null ||
               tn.getParentNode().getNodeType()==Node.DOCUMENT_NODE)
            {
            	xpath = "/" + tn.getNodeName() + xpath;
	        break;
            }
	    else
	    {
		// Text siblings all share the name "#text", so the count below numbers them too.
		NodeList tmp = tn.getParentNode().getChildNodes();
		int order = 1;
		for(int a=0; a<tmp.getLength(); a++)
		{
		    if(tmp.item(a).getNodeName().equals(tn.getNodeName()))
		    {
			if(tmp.item(a)==tn)
			{
			    break;
			}
			else
			{
			    order++;
			}
		    }
		}
                xpath = "/" + (tn.getNodeType()==Node.TEXT_NODE ? "text()" : tn.getNodeName()) + "[" + order + "]" + xpath;
	    }
	    tn = tn.getParentNode();
        }
        return xpath;
    }

    /**
     * Returns the 0-based position of n in l, or 0 when n is absent.
     */
    private static int findOrder(NodeList l, Node n)
    {
	for(int a=0; a<l.getLength(); a++)
	{
	    if(l.item(a)==n)
	    {
		return a;
	    }
	}
	return 0;
    }


    /**
     * Sorts in place by String.compareTo, so "#text" comes before letter names and uppercase
     * before lowercase. Swapping only on strictly greater keeps equal names in document order.
     */
    private static void bubbleSort(ListEntry[] l)
    {
	boolean interchange;
	ListEntry swap;

	interchange = true;

	while(interchange == true)
	{
	    interchange = false;
            for(int a=0; a<l.length-1; a++)
            {
		if(l[a].name.compareTo(l[a+1].name) > 0)
		{
		    swap = l[a];	// -- interchange a and a+1
		    l[a] = l[a+1];
		    l[a+1] = swap;
		    interchange = true;
		}
	    }
	}
    }


    private static void dumpList(ListEntry[] l)
    {
	for(int a=0; a<l.length; a++)
	{
	    System.out.println("  "+l[a].name);
	}
    }


}
