package edu.TELTETIA.xmiddle.framework.tree;

import org.w3c.dom.Element;

/**
 * A branch that holds its whole root.
 */
public abstract class FullBranch extends Branch {
    /**
     * The whole root, needing no source branch.
     */
    protected Element root;
}
