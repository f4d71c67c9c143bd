package edu.TELTETIA.xmiddle.framework.lib.protocols;

import edu.TELTETIA.xmiddle.framework.Manager;
import edu.TELTETIA.xmiddle.framework.controller.Listener;
import edu.TELTETIA.xmiddle.framework.controller.Network;
import edu.TELTETIA.xmiddle.framework.controller.Sender;
import edu.TELTETIA.xmiddle.framework.host.LocalHost;

/**
 * Sets up one session for a request and runs its protocol. The application sets the four
 * statics before the local host starts.
 */
public abstract class ProtocolChooser implements Runnable {
    /**
     * Set once by the application, as Peer's main does, and shared by every chooser.
     */
    public static Network network;
    public static LocalHost localhost;
    public static ProtocolRegistry protocolRegistry;
    public static Manager appManager;

    /**
     * The values status takes.
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;

    protected Object[] args;
    protected int status;
    protected Object sessionID;
    protected Listener listener;
    protected Sender sender;
    protected Protocol protocol;
    /**
     * A Boolean object rather than a primitive; setSender replaces it with true.
     */
    protected Boolean has_sender = new Boolean(false);

    public Object getSessionID() {
        return sessionID;
    }

    /**
     * Called by the network once the other end listens; the caller then notifies this chooser.
     */
    public void setSender(Sender sender) {
        this.sender = sender;
        has_sender = new Boolean(true);
    }

    public abstract void abort();
}
