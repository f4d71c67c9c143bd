package edu.TELTETIA.xmiddle.framework.controller;

/**
 * Sends a message until its acknowledgement is matched, the tries run out or it is aborted.
 */
public interface Acknowledger {
    /**
     * True only when the acknowledgement was matched.
     */
    public boolean verify();
    public void abort();
    public boolean match(String message);
}
