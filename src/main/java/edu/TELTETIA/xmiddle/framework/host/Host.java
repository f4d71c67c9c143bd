package edu.TELTETIA.xmiddle.framework.host;

/**
 * A host, known by its primary and secondary IDs, with its link table.
 */
public abstract class Host {
    /**
     * Null until setLinks is called.
     */
    protected LinkTable links;

    public LinkTable getLinks() {
        return links;
    }

    public void setLinks(LinkTable links) {
        this.links = links;
    }

    public abstract Object getPrimaryID();
    public abstract Object getSecondaryID();
}
