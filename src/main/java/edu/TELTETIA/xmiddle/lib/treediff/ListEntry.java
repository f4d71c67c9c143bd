package edu.TELTETIA.xmiddle.lib.treediff;

import org.w3c.dom.Node;

/**
 * A child node with the name LevelTreeDiff sorts and pairs it by.
 */
class ListEntry
{
    String name;
    Node node;

    ListEntry(String name, Node node)
    {
	this.name = name;
	this.node = node;
    }
}
