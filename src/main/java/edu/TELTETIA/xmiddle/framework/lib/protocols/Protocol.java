package edu.TELTETIA.xmiddle.framework.lib.protocols;

/**
 * A protocol run by a ProtocolChooser once both ends of a session are ready.
 * SimpleProtocolChooser loads the class that the registry names and builds it through its first
 * public constructor with (Listener listener, Sender sender, Boolean role, LocalHost localhost,
 * Manager manager, Object sessionID, Object remotePrimaryID, Object[] parameters); role is ACTIVE
 * or PASSIVE.
 */
public abstract class Protocol {
    /**
     * Compared with the Boolean role handed to the constructor, as Link does with ACTIVE.
     */
    public static final boolean ACTIVE = true;
    public static final boolean PASSIVE = false;

    public abstract void execute();
    public abstract void abort();
}
