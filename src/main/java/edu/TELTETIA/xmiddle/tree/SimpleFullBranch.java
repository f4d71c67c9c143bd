package edu.TELTETIA.xmiddle.tree;

import edu.TELTETIA.utils.Utilities;
import edu.TELTETIA.xmiddle.framework.tree.FullBranch;
import edu.TELTETIA.xmiddle.framework.tree.Version;

import org.w3c.dom.Element;

/**
 * Holds a root element and its version directly. getRoot returns that same element, so changes
 * made through it alter this branch's content.
 */
public class SimpleFullBranch extends FullBranch {
	private Version version;

	public SimpleFullBranch(Element root,Version version) {
		this.version = version;
		this.root = root;
	}

	public Element getRoot() {return root;}
	public Version getVersion() {return version;}
	public String toString() {
		return Utilities.printNode(root);
	}
	
	public void setVersion(Version version) {this.version = version;}
}
