package edu.TELTETIA.xmiddle.framework.controller;

import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.host.LocalHost;
import edu.TELTETIA.xmiddle.framework.lib.ExistingSessionIDException;
import edu.TELTETIA.xmiddle.framework.lib.InvalidSessionIDException;
import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolChooser;

import java.util.Hashtable;

/**
 * Carries messages between hosts and keeps the active sessions, keyed by session ID.
 */
public abstract class Network {
    /**
     * The values status takes.
     */
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 0;

    protected LocalHost localhost;
    protected int status;
    /**
     * Keyed by session ID; registerSession adds to it and removeSession takes away.
     */
    protected Hashtable activeSessions;
    protected Locator locator;

    /**
     * The locator of this network's kind; the application hands it in before connecting.
     */
    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * Peer hands in a DataPacket whose host is the destination and whose outgoing flag is true.
     */
    public abstract boolean send(Data data);
    public abstract Listener createListener(Host host, Object sessionID);
    public abstract void registerSession(ProtocolChooser chooser) throws ExistingSessionIDException;
    public abstract void removeSession(Object sessionID) throws InvalidSessionIDException;
}
