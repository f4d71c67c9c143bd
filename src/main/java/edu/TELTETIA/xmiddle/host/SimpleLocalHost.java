/*
 * Runs a local host with its own worker thread, started in the constructor, which takes queued
 * request arrays and hands each to a new thread running SimpleProtocolChooser. start, pause and
 * exit steer that worker through the running and exit flags, waking it with notifyAll or by
 * queuing a null element. When the worker sees a pause, it drops whatever is still queued. Host
 * listeners are kept in lists keyed by primary ID, with "*" for all hosts, and hostInReach and
 * hostOutOfReach fan each event out to them. Link state is held in an XPathLinkTable set as links.
 */
package edu.TELTETIA.xmiddle.host;

import edu.TELTETIA.utils.Queue;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.host.LinkTable;
import edu.TELTETIA.xmiddle.framework.host.LocalHost;
import edu.TELTETIA.xmiddle.framework.lib.HostListener;
import edu.TELTETIA.xmiddle.lib.protocols.SimpleProtocolChooser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SimpleLocalHost extends UDPHost implements LocalHost {

    Hashtable hostListeners;
    private Queue requests;
    private boolean running;
    private boolean exit;
    
	public SimpleLocalHost(String primaryID, String secondaryID) {
        super(primaryID, secondaryID);
        links = new XPathLinkTable();
	    hostListeners = new Hashtable();
	    requests = new Queue();
	    running = false;
	    exit = false;
		// The worker starts with running false and waits in run until start or exit notifies it.
		new Thread(this).start();
	}

    public Object getSecondaryID() {
        return secondaryID;
    }
    
    public Object getPrimaryID() {
        return primaryID;
    }

    public LinkTable getLinks() {
        return links;
    }
	
	public void exit() {
	    exit = true;
	    // Queuing null gives the worker an element so it leaves getElement and checks the flags
	    // again; notifyAll wakes it where it waits after pause or before the first start.
	    queue(null);
	    synchronized(this) {
	        notifyAll();
	    }
	}
	
	public void pause() {
	    running = false;
	    queue(null);
	}
	
	public void start() {
	    running = true;
	    synchronized(this) {
	        notifyAll();
	    }
	}

	public void run() {
	    Object[] request = null;
	    while (!exit) {
	        if (running) {
		        try {
		            // Any element that is not an Object[] (null excepted) fails the cast and ends
		            // the whole process with status 1.
		            request = (Object[]) requests.getElement();
		        } catch (Exception e) {
			        e.printStackTrace();
                    System.err.println("Invalid element queued");
			        System.exit(1);
	            }
	            // pause cleared running while this element was being fetched. The element and the
	            // rest of the queue are dropped before waiting for start or exit.
	            if (!running) {
	                flushqueue();
	                synchronized(this) {
				        try {
				            if (!exit && !running) wait();
					    }
					    catch (InterruptedException e) {
				 		    e.printStackTrace();
					    }
	                }
	            }
	            else {
	                // A null left queued by a pause between passes is no request.
	                if (!exit && request != null) {
					    new Thread(new SimpleProtocolChooser(request) ).start();
				    }
		        }
			}
			else {
	            // Both flags are checked inside the lock that start and exit notify under, so a
	            // call made just before the wait is seen and not slept through.
	            synchronized(this) {
				    try {
				        if (!exit && !running) wait();
				    } catch (InterruptedException e) {}
			    }
			}
		}
	}
   
   public void flushqueue() {
        requests.flush();
    }
    
    public void queue(Object[] item) {
        requests.addElement(item);
    }
    
    public void addHostListener(HostListener hl) {
	    addHostListener("*",hl);
	}
	
    /**
     * Listeners are kept per key, with "*" meaning every host. contains keeps one copy per key,
     * yet the same listener may sit under several keys.
     */
    public void addHostListener(Object primaryID, HostListener hl) {
	    Vector l = (Vector)hostListeners.get(primaryID);
	    if (l == null) {
			l = new Vector();
			hostListeners.put(primaryID,l);
		}
		if (!l.contains(hl))
			l.addElement(hl);
	}
	
	public void removeHostListener(HostListener hl) {
		Enumeration e = hostListeners.keys();
		while (e.hasMoreElements()) {
		    removeHostListener(e.nextElement(),hl);
		}
	}

	/**
	 * An emptied list is removed, so its key no longer appears in hostListeners.
	 */
	public void removeHostListener(Object primaryID, HostListener hl) {
	    Vector l = (Vector)hostListeners.get(primaryID);
	    if (l != null) {
	        l.remove(hl);
		    if (l.isEmpty())
		        hostListeners.remove(primaryID);
		}
	}

	/**
	 * Wildcard listeners are told first, then those registered for the host's primary ID. A
	 * listener under both keys hears the event twice.
	 */
	public void hostInReach(Host host) {
	    Vector l;
		if (hostListeners != null) {
			l  = (Vector)hostListeners.get("*");
			if (l != null) {
				for (int i = 0; i < l.size(); i++)
					((HostListener)l.get(i)).hostInReach(host);
			}
			l  = (Vector)hostListeners.get(host.getPrimaryID());
			if (l != null) {
				for (int i = 0; i < l.size(); i++)
					((HostListener)l.get(i)).hostInReach(host);
				return ;
			}
		}
	}
	
	public void hostOutOfReach(Host host) {
	    Vector l;
		if (hostListeners != null) {
			l  = (Vector)hostListeners.get("*");
			if (l != null) {
				for (int i = 0; i < l.size(); i++)
					((HostListener)l.get(i)).hostOutOfReach(host);
			}
			l  = (Vector)hostListeners.get(host.getPrimaryID());
			if (l != null) {
				for (int i = 0; i < l.size(); i++)
					((HostListener)l.get(i)).hostOutOfReach(host);
				return ;
			}
		}
	}
	
}
