/*
 * Checks Queue end to end: a reader thread blocks on an empty queue, then gets three elements,
 * null among them, in insertion order, and flush drops elements added before it.
 */
package edu.TELTETIA.utils;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class QueueTest {

    @Test(timeout = 5000)
    public void blockedReaderGetsElementsInOrderAndFlushEmpties() throws Exception {
        final Queue queue = new Queue();
        final Vector got = new Vector();
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 3; i++) got.addElement(queue.getElement());
                } catch (InterruptedException e) {}
            }
        };
        reader.start();
        while (reader.getState() != Thread.State.WAITING) Thread.sleep(5);
        // Adding only once the reader is WAITING makes getElement's wait loop and addElement's
        // notifyAll take part.
        queue.addElement("a");
        queue.addElement(null);
        queue.addElement("b");
        reader.join();
        assertEquals(3, got.size());
        assertEquals("a", got.elementAt(0));
        assertNull(got.elementAt(1));
        assertEquals("b", got.elementAt(2));

        queue.addElement("stale");
        // flush discards "stale", so the next getElement returns "c".
        queue.flush();
        queue.addElement("c");
        assertEquals("c", queue.getElement());
    }
}
