package edu.TELTETIA.xmiddle.tree;

import edu.TELTETIA.utils.Utilities;
import edu.TELTETIA.xmiddle.framework.tree.Branch;
import edu.TELTETIA.xmiddle.framework.tree.DiffBranch;
import edu.TELTETIA.xmiddle.framework.tree.Version;
import edu.TELTETIA.xmiddle.lib.treediff.LevelTreeMerge;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stores a diff document and a source branch, then rebuilds its element on each getRoot call. The
 * source root is deep-copied into a fresh document and the diff is merged onto it with
 * LevelTreeMerge. toString rebuilds the tree the same way.
 */
public class SimpleDiffBranch extends DiffBranch {
	private Version version;	
	
	public SimpleDiffBranch(Document diff,Version version,Branch srcBranch) {
		this.diff = diff;
		this.srcBranch = srcBranch;
		this.version = version;
	}
	
	public Element getRoot() {
		Element sourceRoot = srcBranch.getRoot();
		DocumentBuilder builder = null;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document currentVersion = builder.newDocument();
		// The source root belongs to another document, so DOM requires importNode before it can be
		// appended here.
		currentVersion.appendChild(currentVersion.importNode(sourceRoot,true));
		return LevelTreeMerge.merge(currentVersion,diff).getDocumentElement();
	}
	
	public Version getVersion() {return version;}
	public String toString() {
		return Utilities.printNode(getRoot());
	}
	
	public void setVersion(Version version) {this.version = version;}
}
