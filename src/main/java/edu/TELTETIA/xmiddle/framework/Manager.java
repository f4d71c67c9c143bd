package edu.TELTETIA.xmiddle.framework;

import edu.TELTETIA.xmiddle.framework.host.Host;

/**
 * The application's side of the middleware: asked to synchronise a linked path with a host.
 * The application hands its Manager to the network, the reconciliation handler and, through
 * ProtocolChooser.appManager, to every protocol.
 */
public abstract class Manager {
    /**
     * Peer sends the request to host and queues the same one locally.
     */
    public abstract void sync(Host host, Integer localAppID, String localPath, Integer remoteAppID, String remotePath);
}
