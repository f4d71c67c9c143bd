package edu.TELTETIA.xmiddle.framework.controller;

import edu.TELTETIA.xmiddle.framework.host.LocalHost;

import java.util.Hashtable;

/**
 * Finds the hosts in reach, keyed by primary ID, and tells the local host of them.
 */
public abstract class Locator implements Runnable {
    protected Hashtable inReach;
    /**
     * Told whenever a host comes in or goes out of reach.
     */
    protected LocalHost localhost;
}
