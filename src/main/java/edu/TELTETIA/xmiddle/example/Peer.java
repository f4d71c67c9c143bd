package edu.TELTETIA.xmiddle.example;

import edu.TELTETIA.xmiddle.controller.DataPacket;
import edu.TELTETIA.xmiddle.controller.UDPLocator;
import edu.TELTETIA.xmiddle.controller.UDPNetwork;
import edu.TELTETIA.xmiddle.framework.Manager;
import edu.TELTETIA.xmiddle.framework.controller.Data;
import edu.TELTETIA.xmiddle.framework.controller.Listener;
import edu.TELTETIA.xmiddle.framework.controller.Sender;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.host.LocalHost;
import edu.TELTETIA.xmiddle.framework.lib.protocols.Protocol;
import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolChooser;
import edu.TELTETIA.xmiddle.host.SimpleLocalHost;
import edu.TELTETIA.xmiddle.host.XPathLinkTable;
import edu.TELTETIA.xmiddle.lib.protocols.XMLProtocolRegistry;
import edu.TELTETIA.xmiddle.lib.reconciliation.ReconciliationHandler;

/**
 * Example application: Peer primaryID [primaryID of a peer to link from].
 * It exports PATH; given a second ID it links PATH from that peer, and when that peer comes in
 * reach a LINK session runs in which the active side sends a line naming itself and the passive
 * side prints it. It runs until its standard input ends.
 */
public class Peer extends Manager {

    public static final String PATH = "/doc";

    public static void main(String[] args) throws Exception {
        Peer peer = new Peer();
        // The one argument serves as both primary and secondary ID.
        SimpleLocalHost localhost = new SimpleLocalHost(args[0], args[0]);
        // Throws ClassCastException unless the local host's link table is an XPathLinkTable.
        XPathLinkTable links = (XPathLinkTable)localhost.getLinks();
        links.addExport(PATH, new Integer(0));
        if (args.length > 1) {
            // The second ID names the peer PATH is linked from; both application IDs are 0, as in
            // the export.
            links.addLinkedFrom(args[1], PATH, PATH, new Integer(0), new Integer(0));
        }
        UDPNetwork network = new UDPNetwork(localhost, peer);
        UDPLocator locator = new UDPLocator(localhost, null, 0, UDPNetwork.IP, UDPNetwork.PORT, UDPNetwork.MAX_SEGMENT);
        network.setLocator(locator);
        XMLProtocolRegistry registry = new XMLProtocolRegistry();
        registry.init();
        registry.registerProtocol(Link.class.getName(), "LINK");
        // These statics must be set before localhost.start(), as ProtocolChooser requires.
        ProtocolChooser.network = network;
        ProtocolChooser.localhost = localhost;
        ProtocolChooser.protocolRegistry = registry;
        ProtocolChooser.appManager = peer;
        localhost.addHostListener(new ReconciliationHandler(peer, localhost));
        network.connect();
        locator.start();
        localhost.start();

        while (System.in.read() != -1);
        locator.exit();
        network.exit();
        localhost.exit();
    }

    /**
     * Starts a LINK session with host: the request goes to the host, whose network queues it on
     * its local host, and the same request is queued here, so both sides build the same session.
     */
    public void sync(Host host, Integer localAppID, String localPath, Integer remoteAppID, String remotePath) {
        // The message reads LINK, the local application ID and the local path, separated by
        // commas.
        ProtocolChooser.network.send(new DataPacket(host, true, "LINK," + localAppID + "," + localPath));
        // The same request queued locally, with the ID as a string, so both ends hold equal
        // parameters.
        ProtocolChooser.localhost.queue(new Object[] {"LINK", host, new Object[] {localAppID.toString(), localPath}});
    }

    /**
     * The example protocol: the active side sends a line naming itself, the passive side prints it.
     */
    public static class Link extends Protocol {
        private Listener listener;
        private Sender sender;
        private boolean role;
        private LocalHost localhost;
        private Object[] parameters;

        public Link(Listener listener, Sender sender, Boolean role, LocalHost localhost, Manager manager,
                    Object sessionID, Object remotePrimaryID, Object[] parameters) {
            this.listener = listener;
            this.sender = sender;
            this.role = role.booleanValue();
            this.localhost = localhost;
            this.parameters = parameters;
        }

        public void execute() {
            if (role == ACTIVE) {
                // parameters[1] is the path from the request that sync queues.
                sender.send(new DataPacket(null, true, "Hello from " + localhost.getPrimaryID() + " on " + parameters[1]));
            } else {
                Data data = listener.receive();
                // receive gives null on a timeout, which prints as null.
                System.out.println("Received: " + (data == null ? null : new String(data.getData())));
            }
        }

        public void abort() {
            // The chooser closes the listener and the sender.
        }
    }
}
