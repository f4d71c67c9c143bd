/*
 * Checks XPathLinkTable's three kinds of rows (exported, linked from and linked by) as queried by
 * path and application ID. It also checks that the table's text message rebuilds an equal table.
 */
package edu.TELTETIA.xmiddle.host;

import static org.junit.Assert.*;

import java.util.Enumeration;
import org.junit.Test;

public class XPathLinkTableTest {
    /**
     * Two app IDs, so queries can show that rows only answer for the application they were added
     * under.
     */
    static final Integer APP = new Integer(1), OTHER = new Integer(2);

    @Test
    public void answersForExportedAndLinkedRowsByPathPrefix() {
        XPathLinkTable t = new XPathLinkTable();
        t.addExport("/r/a[1]", APP);
        t.addLinkedFrom("B", "/src", "/r/f[1]/c[1]", OTHER, APP);
        t.addLinkedBy("B", "/r/b[1]", APP);

        // "/r" is a prefix of the export "/r/a[1]", so it counts as exported. A sibling path, or
        // the same path under another app, does not.
        assertTrue(t.isExported("/r", APP));
        assertFalse(t.isExported("/r/b[1]", APP));
        assertFalse(t.isExported("/r/a[1]", OTHER));
        assertTrue(t.isLinkedFrom("/r/f[1]", APP));
        // A path deeper than the linked-from row's "/r/f[1]/c[1]" is not matched, while a shorter
        // prefix is.
        assertFalse(t.isLinkedFrom("/r/f[1]/c[1]/d[1]", APP));
        // new String gives a distinct object with equal text, so host IDs are compared by value.
        assertTrue(t.isLinkedFrom(new String("B"), "/r/f[1]", APP));
        assertFalse(t.isLinkedFrom("C", "/r/f[1]", APP));
        assertTrue(t.isLinkedBy(new String("B"), "/r/b[1]", APP));
        assertFalse(t.isLinkedBy("C", "/r/b[1]", APP));
        // Shared covers linked-by and linked-from rows but not a plain export, and only under the
        // given app.
        assertTrue(t.isShared("/r/b[1]", APP));
        assertTrue(t.isShared("/r/f[1]", APP));
        assertFalse(t.isShared("/r/a[1]", APP));
        assertFalse(t.isShared("/r/f[1]", OTHER));
    }

    @Test
    public void messageIsReadBackBySetLinks() {
        XPathLinkTable t = new XPathLinkTable();
        t.addExport("/r/a[1]", APP);
        // The message is built once before the next add, so the later message must reflect the row
        // added since.
        t.getLinkTableMessage();
        t.addLinkedFrom("B", "/src", "/r/f[1]", OTHER, APP);
        String message = t.getLinkTableMessage();

        XPathLinkTable copy = new XPathLinkTable();
        copy.addExport("/old", APP);
        // setLinks replaces the rows: the export of /old made before it is gone.
        copy.setLinks(message);
        assertFalse(copy.isExported("/old", APP));
        assertTrue(copy.isExported("/r/a[1]", APP));
        Enumeration rows = copy.getLinkedFromHostList(new String("B"));
        LinkTableItem row = (LinkTableItem)rows.nextElement();
        assertFalse(rows.hasMoreElements());
        assertEquals("/src", row.getSourcePath());
        assertEquals(APP, row.getLocalAppID());
        // The rebuilt table produces the same message text.
        assertEquals(message, copy.getLinkTableMessage());
    }
}
