package edu.TELTETIA.xmiddle.framework.lib;

/**
 * Thrown by the network for a session ID it cannot take; the message names that ID.
 */
public class InvalidSessionIDException extends Exception {
    public InvalidSessionIDException(String message, Object sessionID) {
        // For session ID 7 the message becomes message plus " (7)".
        super(message + " (" + sessionID + ")");
    }
}
