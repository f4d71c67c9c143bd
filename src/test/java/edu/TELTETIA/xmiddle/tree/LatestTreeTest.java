/*
 * Tests LatestTree, which keeps numbered editions of a node shared through the link table, a
 * snapshot of that node, and locks on nodes. setUp links /r/s[1] of application 1 from host P,
 * builds the tree over a small document, and opens a branch for P on s. From then on s is both the
 * earliest edition and the latest version.
 */
package edu.TELTETIA.xmiddle.tree;

import static org.junit.Assert.*;

import edu.TELTETIA.xmiddle.framework.tree.Branch;
import edu.TELTETIA.xmiddle.host.XPathLinkTable;
import edu.TELTETIA.xmiddle.lib.treediff.LevelTreeDiff;
import java.io.StringReader;
import org.apache.xerces.parsers.DOMParser;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class LatestTreeTest {
    /**
     * XPath of element s in the document parsed in setUp.
     */
    static final String S = "/r/s[1]";
    Document doc;
    Element s;
    LatestTree tree;

    static Document parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.setIncludeIgnorableWhitespace(false);
        parser.parse(new InputSource(new StringReader(xml)));
        return parser.getDocument();
    }

    @Before
    public void setUp() throws Exception {
        doc = parse("<r><s><v>1</v></s></r>");
        s = (Element)doc.getDocumentElement().getFirstChild();
        Integer appID = new Integer(1);
        XPathLinkTable links = new XPathLinkTable();
        // Row from host P to S under application 1, the app ID the tree is built with.
        links.addLinkedFrom("P", "/src", S, new Integer(2), appID);
        tree = new LatestTree(appID, doc);
        tree.setLinkTable(links);
        tree.newBranch("P", s);
    }

    @Test
    public void keepsEditionsOfASharedNode() throws Exception {
        // Before any snapshot, the earliest edition is the live element s itself.
        assertSame(s, tree.getEarliestEdition(S));
        assertSame(s, tree.getLatestVersion(S));
        assertTrue(tree.hasVersion(S));
        // getLatestVersion above took a snapshot, so the earliest edition is now a copy instead of
        // s.
        Element snapshot = tree.getEarliestEdition(S);
        assertNotSame(s, snapshot);
        // Changing s and asking for the latest version again leaves the snapshot as it was, with
        // value 1.
        s.getFirstChild().getFirstChild().setNodeValue("changed");
        tree.getLatestVersion(S);
        assertSame(snapshot, tree.getEarliestEdition(S));
        assertEquals("1", snapshot.getFirstChild().getFirstChild().getNodeValue());

        Element e1 = parse("<s><v>2</v></s>").getDocumentElement();
        // Edition 1 holds e1 itself. Edition 2 is a diff branch from 2 to 3, built on edition 1's
        // branch.
        tree.addEdition(S, new PrimaryIDVersion("P", "Q", 1, true), e1);
        Branch b1 = tree.getEditionNumberBranch(S, 1);
        Document diff = LevelTreeDiff.compute(parse("<s><v>2</v></s>"), parse("<s><v>3</v></s>"));
        tree.addEdition(S, new SimpleDiffBranch(diff, new PrimaryIDVersion("P", "Q", 2, true), b1));
        assertEquals(2, tree.getLatestEditionNumber(S));
        assertSame(e1, tree.getEditionNumber(S, 1));
        // The latest edition applies that diff to e1, which gives 3.
        assertEquals("3", tree.getLatestEdition(S).getFirstChild().getFirstChild().getNodeValue());

        // addVersion puts the given element's children into s: its one v child becomes v=9
        // followed by w, while s keeps its own name.
        tree.addVersion(S, parse("<x><v>9</v><w/></x>").getDocumentElement());
        assertEquals(2, s.getChildNodes().getLength());
        assertEquals("9", s.getFirstChild().getFirstChild().getNodeValue());
        assertEquals("w", s.getLastChild().getNodeName());
    }

    @Test
    public void removeEditionDropsOnlyABranchItHolds() throws Exception {
        // b0 is the branch opened in setUp.
        Branch b0 = tree.getEarliestEditionBranch(S);
        tree.addEdition(S, new PrimaryIDVersion("P", "Q", 1, true), s);
        // Removing edition 0 leaves edition 1 in place.
        assertTrue(tree.removeEdition(b0));
        assertNull(tree.getEarliestEdition(S));
        assertSame(s, tree.getEditionNumber(S, 1));
        // A second removal of b0, or a new branch equal in content to a held one, finds nothing
        // held and gives false.
        assertFalse(tree.removeEdition(b0));
        assertFalse(tree.removeEdition(new SimpleFullBranch(s, new PrimaryIDVersion("P", "Q", 1, true))));
        // removeAllEditions drops every edition of S but not the live element.
        tree.removeAllEditions();
        assertNull(tree.getEditions(S));
        assertSame(s, tree.getLatestVersion(S));
    }

    @Test
    public void lockedElementGetsNoSnapshotUntilUnlocked() {
        // A lock can be taken by element or by path, and a second owner is refused until unlock.
        assertTrue(tree.lock(s, "owner"));
        assertFalse(tree.lock(S, "other"));
        tree.unlock(s);
        assertTrue(tree.lock(S, "owner"));
        // While s is locked, getLatestVersion takes no snapshot, so the earliest edition is still
        // s.
        tree.getLatestVersion(S);
        assertFalse(tree.hasVersion(S));
        assertSame(s, tree.getEarliestEdition(S));
        tree.unlock(S);
        // After unlock, the same call takes the snapshot.
        tree.getLatestVersion(S);
        assertTrue(tree.hasVersion(S));
        assertNotSame(s, tree.getEarliestEdition(S));
    }
}
