/*
 * Tests which rows of the local link table the reconciliation handler turns into manager sync
 * calls. The manager stub records each call as host, local app ID, local path, remote app ID and
 * remote path. sorted() orders the records so the assertions do not depend on call order.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation;

import static org.junit.Assert.*;

import edu.TELTETIA.xmiddle.framework.Manager;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.host.*;
import java.util.*;
import org.junit.*;

public class ReconciliationHandlerTest {
    final List<String> syncs = new Vector<String>();
    final SimpleLocalHost local = new SimpleLocalHost("A", "a");
    final XPathLinkTable links = (XPathLinkTable) local.getLinks();
    final ReconciliationHandler handler = new ReconciliationHandler(new Manager() {
        public void sync(Host h, Integer localAppID, String localPath, Integer remoteAppID, String remotePath) {
            syncs.add(h.getPrimaryID() + " " + localAppID + " " + localPath + " " + remoteAppID + " " + remotePath);
        }
    }, local);
    final UDPHost b = new UDPHost("B", "b");

    @Before public void linked() {
        // Two linked-from rows for B, one with differing paths and app IDs, and one for C that B
        // must never trigger.
        links.addLinkedFrom("B", "/doc/a", "/doc/a", new Integer(0), new Integer(0));
        links.addLinkedFrom("B", "/doc/c", "/doc/d", new Integer(1), new Integer(2));
        links.addLinkedFrom("C", "/doc/e", "/doc/e", new Integer(0), new Integer(0));
        // B's own link table is empty.
        b.setLinks(new XPathLinkTable());
    }

    List<String> sorted() {
        List<String> s = new ArrayList<String>(syncs);
        Collections.sort(s);
        return s;
    }

    @Test public void hostInReachSyncsEachLinkedFromRowOfThatHost() {
        // D has no rows, so it produces no sync.
        handler.hostInReach(new UDPHost("D", "d"));
        handler.hostInReach(b);
        // The row added with apps 1 and 2 comes out with app 2 and /doc/c in the local places, and
        // app 1 and /doc/d in the remote ones.
        assertEquals(Arrays.asList("B 0 /doc/a 0 /doc/a", "B 2 /doc/c 1 /doc/d"), sorted());
    }

    @Test public void startReconciliationSyncsLinkedByAndLinkedFromRows() {
        // A linked-by row for B, added only in this test.
        links.addLinkedBy("B", "/doc/x", new Integer(0));
        handler.startReconciliation(b);
        // Here every row comes out with app 0 and the same path on both sides. The second
        // linked-from row appears as /doc/c, and C's row is left out.
        assertEquals(Arrays.asList("B 0 /doc/a 0 /doc/a", "B 0 /doc/c 0 /doc/c", "B 0 /doc/x 0 /doc/x"), sorted());
    }
}
