/*
 * Tests the local host's listener dispatch and the life of its worker thread through start, pause
 * and exit. For the worker tests, the static ProtocolChooser.network is swapped for a stub whose
 * removeSession releases a semaphore, so each request the worker hands to a chooser can be
 * counted. restore() puts the saved network back after every test. The worker is found by building
 * the host in a thread group of its own and taking that group's one live thread.
 */
package edu.TELTETIA.xmiddle.host;

import static org.junit.Assert.*;

import edu.TELTETIA.xmiddle.framework.controller.*;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.lib.HostListener;
import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolChooser;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

public class SimpleLocalHostTest {
    final List<String> calls = new Vector<String>();
    /**
     * Read when the test instance is built, before any test replaces the static.
     */
    final Network saved = ProtocolChooser.network;
    final Semaphore aborted = new Semaphore(0);
    Thread worker;

    @After public void restore() { ProtocolChooser.network = saved; }

    HostListener recorder(final String name) {
        return new HostListener() {
            public void hostInReach(Host h) { calls.add(name + " in " + h.getPrimaryID()); }
            public void hostOutOfReach(Host h) { calls.add(name + " out " + h.getPrimaryID()); }
        };
    }

    /** A host built in a thread group of its own, so that its worker thread can be found. */
    SimpleLocalHost newHost() throws InterruptedException {
        final SimpleLocalHost[] h = new SimpleLocalHost[1];
        ThreadGroup g = new ThreadGroup("host");
        Thread t = new Thread(g, () -> h[0] = new SimpleLocalHost("A", "a"));
        t.start();
        t.join();
        Thread[] w = new Thread[1];
        // The builder thread has ended after join, so the single slot gets the thread the host
        // started in that group.
        g.enumerate(w);
        worker = w[0];
        return h[0];
    }

    @Test public void listenersForAllAndByPrimaryIDAreToldOfReach() {
        SimpleLocalHost local = new SimpleLocalHost("A", "a");
        HostListener all = recorder("all");
        local.addHostListener(all);
        local.addHostListener("B", recorder("B"));
        local.hostInReach(new UDPHost("B", "b"));
        local.hostOutOfReach(new UDPHost("C", "c"));
        local.removeHostListener(all);
        local.hostOutOfReach(new UDPHost("B", "b"));
        // The all-hosts listener hears B and C. The B listener hears only B, and after removal
        // only the B listener hears B leave.
        assertEquals(Arrays.asList("all in B", "B in B", "all out C", "B out B"), calls);
    }

    /** Started with one request queued: its chooser aborts for the missing host, then the worker waits for more. */
    SimpleLocalHost startedHost() throws Exception {
        ProtocolChooser.network = new Network() {
            public boolean send(Data d) { return false; }
            public Listener createListener(Host h, Object id) { return null; }
            public void registerSession(ProtocolChooser c) { }
            public void removeSession(Object id) { aborted.release(); }
        };
        SimpleLocalHost local = newHost();
        // Queued before start, so the worker finds work at once.
        local.queue(new Object[] {"NAME", null, new Object[0]});
        local.start();
        assertTrue("chooser run for the request", aborted.tryAcquire(3, TimeUnit.SECONDS));
        while (worker.getState() != Thread.State.WAITING) Thread.sleep(5);
        return local;
    }

    @Test(timeout = 5000) public void startedWorkerRunsQueuedRequestAndExitEndsIt() throws Exception {
        startedHost().exit();
        // Joins with a limit and then checks isAlive, so a stuck worker fails the assertion
        // instead of running into the timeout.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    @Test(timeout = 5000) public void exitEndsWorkerOfPausedHost() throws Exception {
        SimpleLocalHost local = startedHost();
        // Pause comes before exit, so exit must still end a worker that waits while paused.
        local.pause();
        local.exit();
        worker.join(2000);
        assertFalse("worker still parked in wait() after exit", worker.isAlive());
    }

    @Test(timeout = 5000) public void startBeforeThePausedWorkerWaitsResumesIt() throws Exception {
        SimpleLocalHost local = startedHost();
        // Holding the host's monitor keeps the worker from entering its wait() while the test
        // calls start().
        synchronized (local) {
            local.pause();
            // the worker has taken the pause's null and stands, in run(), before its wait()
            while (!worker.getStackTrace()[0].getMethodName().equals("run") || worker.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            local.start();
        }
        // The first release was already taken in startedHost, so a new release shows the worker
        // resumed and ran this request.
        local.queue(new Object[] {"NAME", null, new Object[0]});
        assertTrue("worker still parked after start", aborted.tryAcquire(3, TimeUnit.SECONDS));
        local.exit();
    }
}
