/*
 * Checks the four resolutors with sample values. Each takes local, remote, base and an operation
 * name, and gives null for an operation name these tests give it that it does not know.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation.resolutors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResolutorsTest {

    @Test
    public void arithmetic() {
        Arithmetic r = new Arithmetic();
        // add is local + remote - base: 13 + 15 - 10 = 18, with spaces around a number allowed.
        // With a null base it is 13 + 15 = 28.
        assertEquals("18", r.reconcile("13", " 15 ", "10", "add"));
        assertEquals("28", r.reconcile("13", "15", null, "add"));
        // Remote 6 over local 3 gives 2.0, and a local of 0 gives NaN instead of an exception.
        assertEquals("NaN", r.reconcile("0", "6", null, "divideByLocal"));
        assertEquals("2.0", r.reconcile("3", "6", null, "divideByLocal"));
        // A value that is not a number gives null.
        assertNull(r.reconcile("a", "6", null, "add"));
        assertNull(r.reconcile("1", "6", null, "power"));
    }

    @Test
    public void comparisonTieGivesRemote() {
        Comparison r = new Comparison();
        // Two equal but distinct strings, so an identity check can show which object comes back.
        String local = new String("4"), remote = new String("4");
        assertEquals("3", r.reconcile("3", "4", null, "lesser"));
        assertEquals("4", r.reconcile("3", "4", null, "greater"));
        // On a tie, both lesser and greater return the remote object itself.
        assertEquals(remote, r.reconcile(local, remote, null, "lesser"));
        assertEquals(true, remote == r.reconcile(local, remote, null, "greater"));
        // A number with a leading space gives null here, unlike in add.
        assertNull(r.reconcile(" 3", "4", null, "lesser"));
        assertNull(r.reconcile("3", "4", null, "add"));
    }

    @Test
    public void replacementAndStrings() {
        // keepLocal and keepRemote return one side unchanged and ignore the base.
        assertEquals("l", new Replacement().reconcile("l", "r", "b", "keepLocal"));
        assertEquals("r", new Replacement().reconcile("l", "r", "b", "keepRemote"));
        assertNull(new Replacement().reconcile("l", "r", "b", "newest"));
        // appendLocal puts local after remote, giving r then l; appendRemote does the reverse.
        assertEquals("rl", new Strings().reconcile("l", "r", null, "appendLocal"));
        assertEquals("lr", new Strings().reconcile("l", "r", null, "appendRemote"));
        assertNull(new Strings().reconcile("l", "r", null, "prepend"));
    }
}
