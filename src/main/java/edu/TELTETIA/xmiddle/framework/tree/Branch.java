package edu.TELTETIA.xmiddle.framework.tree;

import org.w3c.dom.Element;

/**
 * One edition of a shared node: its root element and its version.
 */
public abstract class Branch {
    public abstract Element getRoot();
    /**
     * Its number is the key this edition is filed under.
     */
    public abstract Version getVersion();
}
