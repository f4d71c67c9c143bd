package edu.TELTETIA.xmiddle.framework.tree;

import org.w3c.dom.Document;

/**
 * A branch kept as a diff against a source branch.
 */
public abstract class DiffBranch extends Branch {
    /**
     * Read together with srcBranch; the diff alone is not the root.
     */
    protected Document diff;
    protected Branch srcBranch;
}
