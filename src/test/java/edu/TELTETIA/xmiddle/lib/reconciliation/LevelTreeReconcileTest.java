/*
 * Tests three-way reconciliation of two XML trees against their latest common tree, guided by
 * resolutor names in a schema's appinfo. One test runs startTestRec in its own JVM, with the
 * temporary folder as working directory. It writes the input files there and then checks the
 * treeRec.xml left behind. The other test calls reconcile and areNodesEqual directly.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.TELTETIA.utils.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;

import org.apache.xerces.parsers.DOMParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class LevelTreeReconcileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Element n is resolved by the Arithmetic resolutor with add, and m by Comparison with max.
     */
    private static final String SCHEMA = "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
        + "<xsd:element name='n'><xsd:annotation><xsd:appinfo><resolutor name='Arithmetic' type='add'/>"
        + "</xsd:appinfo></xsd:annotation></xsd:element>"
        + "<xsd:element name='m'><xsd:annotation><xsd:appinfo><resolutor name='Comparison' type='max'/>"
        + "</xsd:appinfo></xsd:annotation></xsd:element></xsd:schema>";

    /**
     * Writes text as a file of the given name in the temporary folder.
     */
    private void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(folder.getRoot(), name));
        w.write(text);
        w.close();
    }

    private static Document parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new InputSource(new StringReader(xml)));
        return parser.getDocument();
    }

    @Test
    public void startTestRecWritesTheReconciledTree() throws Exception {
        // n: common 10, A 13, B 15. Add gives 13 + 15 - 10 = 18, as ResolutorsTest also shows. s
        // is changed only by B and takes y. gone is deleted by B. a, added by A, and b, added by
        // B, both stay.
        write("latestCommonTree.xml", "<r><n>10</n><s>x</s><gone/></r>");
        // Tree A has newlines and spaces between elements. The final comparison ignores
        // whitespace-only text, as the second test shows.
        write("treeA.xml", "<r>\n <n>13</n>\n <s>x</s>\n <gone/>\n <a/>\n</r>");
        write("treeB.xml", "<r><n>15</n><s>y</s><b/></r>");
        write("dataSchema.xsd", SCHEMA);
        // The child runs with the folder as its working directory, where the four files written
        // above are.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), startTestRec.class.getName())
            .directory(folder.getRoot()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe. The output
        // also serves as the message of each assertion.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Total execution time: "));
        assertTrue(out, out.contains("Nodes are not equal"));
        String rec = new String(Files.readAllBytes(new File(folder.getRoot(), "treeRec.xml").toPath()));
        assertTrue(LevelTreeReconcile.areNodesEqual(parse("<r><n>18</n><s>y</s><a/><b/></r>").getDocumentElement(),
                                                    parse(rec).getDocumentElement()));
    }

    @Test
    public void attributesAndUnresolvedConflictsKeepLocalWhereBothChanged() throws Exception {
        // x is the same in all three trees and is expected unchanged in the result.
        Document common = parse("<r k='1' d='1' c='1' x='1'><m>1</m><t>a</t></r>");
        Document a = parse("<r k='2' d='1' c='5' x='1'><m>2</m><t>b</t></r>");
        Document b = parse("<r k='3' c='1' x='1' add='1'><m>3</m><t>c</t></r>");
        Document rec = LevelTreeReconcile.reconcile(a, b, common, parse(SCHEMA));
        // k: both changed, local stays; d: deleted by B; c: changed by A; add: added by B;
        // m: its resolutor has no type 'max'; t: no resolutor at all
        assertEquals("<r add=\"1\" c=\"5\" k=\"2\" x=\"1\"><m>2</m><t>b</t></r>",
                     Utilities.printNode(rec.getDocumentElement()).replaceAll("<\\?.*\\?>\\s*", ""));
        // reconcile leaves document a as it was: d, which B deleted, is still present in it.
        assertTrue(Utilities.printNode(a.getDocumentElement()).contains("d=\"1\""));

        // Whitespace-only text and spaces around text do not count as differences. A different
        // attribute value does, and so does a different number of children.
        assertTrue(LevelTreeReconcile.areNodesEqual(parse("<r k='1'> <m>1</m> </r>").getDocumentElement(),
                                                    parse("<r k='1'><m> 1 </m></r>").getDocumentElement()));
        assertFalse(LevelTreeReconcile.areNodesEqual(parse("<r k='1'/>").getDocumentElement(),
                                                     parse("<r k='2'/>").getDocumentElement()));
        assertFalse(LevelTreeReconcile.areNodesEqual(parse("<r><m/></r>").getDocumentElement(),
                                                     parse("<r><m/><m/></r>").getDocumentElement()));
    }
}
