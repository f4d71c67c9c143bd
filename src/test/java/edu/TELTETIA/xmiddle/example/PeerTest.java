/*
 * Launches Peer as two separate JVMs on the test's class path and checks their output. A reader
 * thread copies each process's merged stdout and stderr into a StringBuffer, and the test polls
 * those buffers for expected lines. A is started alone, and B with A's ID as a second argument.
 * Each is stopped by closing its standard input, and the finally block kills both if any step
 * fails.
 */
package edu.TELTETIA.xmiddle.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two Peer processes in the test's loopback-only network namespace: they find each other, the
 * linking one syncs, a session runs, and each ends when its input ends.
 */
public class PeerTest {

    private Process start(String[] ids, final StringBuffer out) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Four fixed entries (java, -cp, the class path, Peer's class name), followed by the IDs.
        String[] command = new String[4 + ids.length];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Peer.class.getName();
        System.arraycopy(ids, 0, command, 4, ids.length);
        final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output must be drained as it comes, or a full pipe would stall the child. StringBuffer
        // is synchronized, so appends here and reads in await() can interleave.
        new Thread() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    int c;
                    while ((c = in.read()) != -1) out.append((char)c);
                } catch (Exception e) {}
            }
        }.start();
        return p;
    }

    /**
     * Polls every 200 ms until text appears or the seconds run out. With 0 seconds it checks once,
     * so those checks rely on an earlier, longer wait.
     */
    private void await(StringBuffer out, String text, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (out.indexOf(text) < 0 && System.currentTimeMillis() < end) Thread.sleep(200);
        assertTrue("no '" + text + "' in:\n" + out, out.indexOf(text) >= 0);
    }

    @Test
    public void twoPeersFindEachOtherAndRunASession() throws Exception {
        StringBuffer outA = new StringBuffer(), outB = new StringBuffer();
        Process a = start(new String[] {"A"}, outA);
        Process b = start(new String[] {"B", "A"}, outB);
        try {
            // The first wait allows 60 seconds for discovery and B's first message. The lines
            // checked with 0 seconds after it are expected to be out by then.
            await(outA, "Received: Hello from B on /doc", 60);
            await(outA, "Host B is now online", 0);
            await(outB, "Host A is now online", 0);
            await(outB, "Reconcile path: /doc, linked to /doc.", 0);
            await(outB, "SessionID for this session: B:A:LINK:0:/doc", 0);
            // Closing A's input ends it. A must exit with status 0 within 40 seconds, and B must
            // report A offline within 20.
            a.getOutputStream().close();
            assertTrue(a.waitFor(40, TimeUnit.SECONDS));
            assertEquals(0, a.exitValue());
            await(outB, "Host A is offline", 20);
            b.getOutputStream().close();
            assertTrue(b.waitFor(40, TimeUnit.SECONDS));
        } finally {
            // Keeps either JVM from outliving the test when an assertion fails; it has no effect
            // on a process that has already exited.
            a.destroyForcibly();
            b.destroyForcibly();
        }
    }
}
