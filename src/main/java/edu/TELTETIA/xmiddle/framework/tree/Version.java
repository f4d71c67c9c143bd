package edu.TELTETIA.xmiddle.framework.tree;

/**
 * A version of a branch; editions are filed under its number.
 */
public interface Version {
    /**
     * The key editions of a branch are filed under.
     */
    public int getNumber();
}
