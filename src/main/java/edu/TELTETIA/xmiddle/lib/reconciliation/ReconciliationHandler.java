package edu.TELTETIA.xmiddle.lib.reconciliation;

import edu.TELTETIA.xmiddle.framework.Manager;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.host.LinkTable;
import edu.TELTETIA.xmiddle.framework.host.LocalHost;
import edu.TELTETIA.xmiddle.framework.lib.HostListener;
import edu.TELTETIA.xmiddle.host.LinkTableItem;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class implementing the listener for new Hosts.
 * It checks if it is necessary to perform a reconciliation
 * on the new host coming into reach
 */
public class ReconciliationHandler implements HostListener {

    /** the manager */
    private Manager manager;

    /** the local host */
    private LocalHost localhost;

    /** my primaryID */
    private Object primaryID;

    /**
     * Holds the most recently constructed handler; null until one exists.
     */
    private static ReconciliationHandler instance;

    /**
     * Constructor of the ReconciliationHandler
     * @param manager reference to the main manager
     * @param localhost reference to the localhost
     */
    public ReconciliationHandler(Manager manager, LocalHost localhost) {
	this.manager = manager;
	this.localhost = localhost;
	instance = this;
    }

    public void hostInReach(Host host) {
	// Runs on the caller's thread and blocks about 2 s for each linked-from entry.
	checkLinkedFrom(host);
    }

    public void hostOutOfReach(Host host) {
    }

    /**
     * Both link lists are synced with app ID 0 and the local source path on both sides; a null
     * list is skipped.
     */
    public synchronized void startReconciliation(Host host) {
	Enumeration linkTable = localhost.getLinks().getLinkedByHostList(host.getPrimaryID());
	if(linkTable != null){
	    while(linkTable.hasMoreElements()){
		LinkTableItem li = (LinkTableItem)linkTable.nextElement();
		String localPath = li.getSourcePath();
		System.out.println("Reconcile path: "+ localPath +", linked to " + localPath + ".");
		manager.sync(host, new Integer(0),localPath, new Integer(0), localPath);
	    }
	}
	linkTable =  localhost.getLinks().getLinkedFromHostList(host.getPrimaryID());
	if(linkTable != null){
	    while(linkTable.hasMoreElements()){
		LinkTableItem li = (LinkTableItem)linkTable.nextElement();
		String localPath = li.getSourcePath();
		System.out.println("Reconcile path: " + localPath +", linked to " + localPath + ".");
		manager.sync(host, new Integer(0), localPath, new Integer(0), localPath);
	    }
	}

	/* DEBUGGING: reconciliation vector from the traditional linking table */
	System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	System.out.println("@@@@ DEBUGGING");
	// Every linked-from entry of the remote host is compared with every local one, so the cost
	// grows with the product of their sizes. A match issues another sync, possibly for a path
	// already synced above.
	LinkTable remoteTable = host.getLinks();
	LinkTable localTable = localhost.getLinks();
        Enumeration remoteLinkedFrom = remoteTable.getLinkedFromList();
        while (remoteLinkedFrom.hasMoreElements()) {
            Enumeration remoteItems = ((Vector)remoteLinkedFrom.nextElement()).elements();
            while (remoteItems.hasMoreElements()) {
                LinkTableItem remote = (LinkTableItem)remoteItems.nextElement();
                String remotePath = remote.getSourcePath();
                System.out.println("@@@@ DEBUG: remotePath is " + remotePath);

	        Enumeration localLinkedFrom = localTable.getLinkedFromList();
	        while (localLinkedFrom.hasMoreElements()) {
	            Enumeration localItems = ((Vector)localLinkedFrom.nextElement()).elements();
                    while (localItems.hasMoreElements()) {
                        LinkTableItem local = (LinkTableItem)localItems.nextElement();
                        String localPath = local.getSourcePath();
                        System.out.println("@@@@ DEBUG: localPath is " + localPath);

		        if (localPath.equals(remotePath)) {
			    System.out.println("@@@@ DEBUG: NOW LET US RECONCILE!");
			    manager.sync(host, new Integer(0), localPath, new Integer(0), localPath);
		        }
		    }
		}
	    }
	}
	/* END DEBUGGING */
    }

    /**
     * Automatically issues a sync for all links towards the specified
     * node that happen to have a remote discovered, and a local
     * application not discovered somehow linked to them.
     * This get round the limitations that a variable
     * changed at the remote end cannot be sent back local.
     * Hence, whether you resolve to the remote end or not, as long
     * as you import, you will get what's coming to you.
     * @param host the discovered host
     */
    private void checkLinkedFrom(Host host) {

	// only reconcile application Element Links that we know about
	Enumeration linkedFrom = localhost.getLinks().getLinkedFromHostList(host.getPrimaryID());

        if (linkedFrom != null) {
	    while (linkedFrom.hasMoreElements()) {
                LinkTableItem li = (LinkTableItem)linkedFrom.nextElement();

                String localPath = li.getSourcePath();
                // Unlike startReconciliation, this uses the link's own app IDs and its destination
                // path.
                String remotePath = li.getDestinationPath();
                System.out.println("Reconcile path: "+ localPath +", linked to " + remotePath + ".");
                // we let the host get set up and register
                synchronized (this) {
                // We try and have the transport host created before we resolve
		// the trouble is, is that if the synchronisation fails, then the cruft lying around
		// messes up the rest of the network
                    try {
                        // wait() releases this monitor for up to 2 s, but manager.sync below runs
                        // while holding it. startReconciliation therefore cannot overlap a sync
                        // issued here.
                        this.wait(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
		// TODO: put a wait loop around this thing
                manager.sync(host, li.getLocalAppID(), localPath, li.getRemoteAppID(), remotePath);
	    }
        }
        }
    }

    public static ReconciliationHandler getInstance() {
	return instance;
    }
}
