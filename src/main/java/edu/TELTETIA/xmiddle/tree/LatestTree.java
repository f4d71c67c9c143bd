package edu.TELTETIA.xmiddle.tree;

import edu.TELTETIA.utils.Utilities;
import edu.TELTETIA.utils.XPathAPI;
import edu.TELTETIA.xmiddle.framework.tree.Branch;
import edu.TELTETIA.xmiddle.framework.tree.Tree;
import edu.TELTETIA.xmiddle.framework.tree.Version;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps, per DOM node, a table of edition number to Branch in branches, the highest edition number
 * in latestEditionNumbers, and in versions the live nodes already snapshotted by getLatestVersion.
 */
public class LatestTree extends Tree {
	private Vector versions;
	private Hashtable latestEditionNumbers;
	private Hashtable locks;
	
	public LatestTree(Integer appID) {
		this.appID = appID;
		branches = new Hashtable();
		versions = new Vector();
		latestEditionNumbers = new Hashtable();
		locks = new Hashtable();
		document = null;
	}

	public LatestTree(Integer appID,Document document) {
		this.appID = appID;
		branches = new Hashtable();
		versions = new Vector();
		latestEditionNumbers = new Hashtable();
		locks = new Hashtable();
		this.document = document;
	}

	private Node selectNode(String xpath) {
		Node node = null;
		try {
			node = XPathAPI.selectSingleNode(document,xpath);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return node;
	}
	
	// QUERIES
	// getLatestVersion(xpath)
	public Element getLatestVersion(String xpath) {
		Node node = selectNode(xpath);
		if (node != null) { 
			Element element = (Element)node; 
			// Elements held in locks, or not shared with appID, are returned without recording an
			// edition.
			if (!locks.containsKey(element) && linktable.isShared(element,appID)) {
				// Only the first fetch snapshots the node. The deep clone is filed under the
				// latest edition's number, replacing that edition, so later edits to the live node
				// don't change it. The node must already have an edition, or the latest-number
				// lookup throws; after removeAllEditions there is no branch and no snapshot is taken.
				if (!hasVersion(node) && getLatestEditionBranch(xpath) != null) {
					addEdition(xpath,getLatestEditionBranch(xpath).getVersion(),(Element)node.cloneNode(true));
					versions.addElement(node);
				}
			}
		}
		return (Element)node;
	}

	public boolean hasVersion(String xpath) {
		return hasVersion(selectNode(xpath));
	}
	
	private boolean hasVersion(Node node) {
		if (node == null) return false;
		else return versions.contains(node);
	}

	// getEditions(xpath): Enumeration of Branch
	private Hashtable getEditionsHashtable(String xpath) {
		Node node = selectNode(xpath);
		if (node == null) return null;
		else return (Hashtable)branches.get(node);
	}

	public Enumeration getEditions(String xpath) {
		Hashtable hashtable = getEditionsHashtable(xpath);
		if (hashtable == null) return null;
		else return hashtable.elements();
	}

	// getEditionNumber(xpath,editionnumber):Element
	public Element getEditionNumber(String xpath,int editionNumber) {
		Branch branch = getEditionNumberBranch(xpath,editionNumber);
		if (branch != null) return branch.getRoot();
		else return null;
	}
	
	// getEditionNumberBranch(xpath,editionnumber):Branch
	public Branch getEditionNumberBranch(String xpath,int editionNumber) {
		Hashtable editions = getEditionsHashtable(xpath);
		// A negative number, including the -1 for a missing node, gives null.
		if (editions == null || editionNumber < 0) return null;
		else return (Branch)editions.get(new Integer(editionNumber));
	}

	// getEarliestEdition(xpath) : Element
	public Element getEarliestEdition(String xpath) {
		return getEditionNumber(xpath,0);
	}

	// getEarliestEditionBranch(xpath) : Branch
	public Branch getEarliestEditionBranch(String xpath) {
		return getEditionNumberBranch(xpath,0);
	}

	// getLatestEdition(xpath) : Element
	public Element getLatestEdition(String xpath) {
		Branch branch = getLatestEditionBranch(xpath);
		if (branch != null) return branch.getRoot();
		else return null;
	}

	// getLatestEditionBranch(xpath) : Branch
	public Branch getLatestEditionBranch(String xpath) {
		return getEditionNumberBranch(xpath,getLatestEditionNumber(xpath));
	}
	
	// getLatestEditionNumber(xpath): int
	public int getLatestEditionNumber(String xpath) {
		return getLatestEditionNumber(selectNode(xpath));
	}
	
	private int getLatestEditionNumber(Node node) {
		if (node == null) return -1;
		else return ((Integer)latestEditionNumbers.get(node)).intValue();
	}

	// VERSIONING
	// newBranch: add a new branch to the tree as edition 0. Will override branch already present.	
	public void newBranch(Object primaryID,Element root) {
		// The xpath is generated from root, so root must already sit in document, or selectNode
		// finds nothing and no edition is stored.
		Version version = new PrimaryIDVersion((String)primaryID,"$",0,true);
		addEdition(Utilities.generateXPath(root),version,root);
	}
	
	// addVersion : replace the children of the node at xpath with copies of the children of element.
	public void addVersion(String xpath,Element element) {
		Node oldNode = selectNode(xpath);
		int i,length;
		// remove oldNode children
		length = oldNode.getChildNodes().getLength();
		for(i=0;i<length;i++) oldNode.removeChild(oldNode.getLastChild());
		// add all children of element to oldNode.
		NodeList children = element.getChildNodes();
		for(i=0;i<children.getLength();i++) 
			oldNode.appendChild(oldNode.getOwnerDocument().importNode(children.item(i),true));
	}

	// addEdition(xpath,Version,Element): wrap the element in a full branch and add it as an edition.
	public void addEdition(String xpath,Version version,Element root) {
		addEdition(xpath,new SimpleFullBranch(root,version));
	}

	// addEdition(xpath,Branch): add an edition
	public void addEdition(String xpath,Branch branch) {
		Node node = selectNode(xpath);
		if (node != null) {
			Hashtable editions = (Hashtable)branches.get(node);
			if (editions == null) {
				editions = new Hashtable();
				branches.put(node,editions);
			}
			Integer editionnumber = new Integer(branch.getVersion().getNumber());
			editions.put(editionnumber,branch);
			// The latest number only rises: adding a lower number keeps it, and an equal number
			// replaces the stored branch.
			if (!latestEditionNumbers.containsKey(node)) latestEditionNumbers.put(node,editionnumber);
			else if (((Comparable)editionnumber).compareTo(latestEditionNumbers.get(node)) > 0) latestEditionNumbers.put(node,editionnumber);
			// remove branch.getRoot() and its children from versions
			versions.removeElement(branch.getRoot());
			NodeList children = branch.getRoot().getChildNodes();
			for(int i=0;i<children.getLength();i++) versions.removeElement(children.item(i));
		}
	}
	
	// removeEdition(Branch) : remove the branch from the edition table holding it; false if none does.
	public boolean removeEdition(Branch branch) {
		Enumeration e = branches.elements();
		while (e.hasMoreElements()) if (((Hashtable)e.nextElement()).values().remove(branch)) return true;
		return false;
	}

	// removeAllEditions 
	public void removeAllEditions() {
		// latestEditionNumbers and versions are left as they are, so the latest number stays while
		// its branch lookup returns null, and getLatestVersion takes no snapshot.
		branches.clear();
	}
	
	// removeAllEditions(xpath)
	public void removeAllEditions(String xpath) {
		Hashtable editions = getEditionsHashtable(xpath);
		if (editions != null) editions.clear();
	}
	
	// removeAllEditions(Element)
	public void removeAllEditions(Element element) {
		// Looks up by the element itself, not by xpath.
		Hashtable editions = (Hashtable)branches.get(element);
		if (editions != null) editions.clear();
	}

	// Locking
	// lock
	public boolean lock(Element element,Object newLockOwner) {
		// false when element is already locked.
		if (locks.containsKey(element)) return false;
		locks.put(element,new LockEntry(element,element.getParentNode()));
		return true;
	}

	public boolean lock(String xpath,Object newLockOwner) {
		return lock((Element)selectNode(xpath),newLockOwner);
	}
	
	//unlock 
	public void unlock(Element element) {
		locks.remove(element);
	}

	public void unlock(String xpath) {
		unlock((Element)selectNode(xpath));
	}

	public void unlockAll() {
		locks.clear();
	}
	
	private class LockEntry {
		public Node element;
		public Node parent;
		
		public LockEntry(Node element,Node parent) {
			this.element = element;
			this.parent = parent;
		}
	}
}
