/*
 * Checks that a diff computed between two versions of a tree, merged into the old version, gives
 * the new one. It also checks how merge acts when the target no longer holds the diff's old
 * values. Parsing drops ignorable whitespace, and trees are compared through their printed form.
 */
package edu.TELTETIA.xmiddle.lib.treediff;

import static org.junit.Assert.*;

import edu.TELTETIA.utils.Utilities;
import java.io.StringReader;
import org.apache.xerces.parsers.DOMParser;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class LevelTreeDiffMergeTest {

    static Document parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.setIncludeIgnorableWhitespace(false);
        parser.parse(new InputSource(new StringReader(xml)));
        return parser.getDocument();
    }

    /**
     * OLD to NEW changes p's text from x to y and its attribute a from 1 to 2, deletes del and
     * adds add. That is one change of each of the four kinds counted below.
     */
    static final String OLD = "<r><p a=\"1\">x</p><del/></r>";
    static final String NEW = "<r><p a=\"2\">y</p><add/></r>";

    @Test
    public void diffOfTwoVersionsMergedIntoOldGivesNew() throws Exception {
        Document diff = LevelTreeDiff.compute(parse(OLD), parse(NEW));
        // The diff is itself a document with root treediff.
        assertEquals("treediff", diff.getDocumentElement().getNodeName());
        String[] kinds = {"changepcdata", "changeattr", "addsubtree", "delsubtree"};
        for (int i = 0; i < kinds.length; i++)
            assertEquals(kinds[i], 1, diff.getElementsByTagName(kinds[i]).getLength());

        Document merged = LevelTreeMerge.merge(parse(OLD), diff);
        assertEquals(Utilities.printNode(parse(NEW).getDocumentElement()),
                     Utilities.printNode(merged.getDocumentElement()));
    }

    @Test
    public void mergeChangesTextAndAttributeOnlyWhereTheOldValueStillHolds() throws Exception {
        Document diff = LevelTreeDiff.compute(parse(OLD), parse(NEW));
        // This target's p has a=9 and text z, neither of them the diff's old value, so both stay.
        // The deletion of del and the addition of add still apply.
        Document merged = LevelTreeMerge.merge(parse("<r><p a=\"9\">z</p><del/></r>"), diff);
        assertEquals(Utilities.printNode(parse("<r><p a=\"9\">z</p><add/></r>").getDocumentElement()),
                     Utilities.printNode(merged.getDocumentElement()));
    }

    /**
     * Computes the diff from oldXml to newXml, merges it into a fresh parse of oldXml, and
     * compares the printed result with newXml.
     */
    static void assertMergeGivesNew(String oldXml, String newXml) throws Exception {
        Document merged = LevelTreeMerge.merge(parse(oldXml), LevelTreeDiff.compute(parse(oldXml), parse(newXml)));
        assertEquals(Utilities.printNode(parse(newXml).getDocumentElement()), Utilities.printNode(merged.getDocumentElement()));
    }

    @Test
    public void mergeGivesNewForSpacedTextMixedContentAndManyAdditions() throws Exception {
        assertMergeGivesNew("<r><p> x </p></r>", "<r><p> y </p></r>");
        // texts that are not the first child: changed, deleted, and left sibling of an addition
        assertMergeGivesNew("<r><p>a<b/>c</p></r>", "<r><p>a<b/>C</p></r>");
        // Deleting b, c, i and d together leaves only the first text.
        assertMergeGivesNew("<r><p>a<b/>c<i/>d</p></r>", "<r><p>a</p></r>");
        assertMergeGivesNew("<r><p>a<b/>c</p></r>", "<r><p>a<b/>c<i/></p></r>");
        // the eleventh addition, insert order 10, comes after the one of order 9
        String eleven = "";
        // Eleven elements with n from 0 to 10, which the merge must add in document order.
        for (int i = 0; i < 11; i++) eleven += "<i n=\"" + i + "\"/>";
        assertMergeGivesNew("<r/>", "<r>" + eleven + "</r>");
    }

    @Test
    public void invalidDiffTreeGivesNull() throws Exception {
        // A tree whose root is not treediff gives null from merge.
        assertNull(LevelTreeMerge.merge(parse(OLD), parse("<x/>")));
    }
}
