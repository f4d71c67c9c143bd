/*
 * Settles a conflict by taking one side whole: local for keepLocal, remote for keepRemote, or
 * either one by chance for random. base is not used.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation.resolutors;

import edu.TELTETIA.xmiddle.lib.reconciliation.Resolutor;

public class Replacement extends Resolutor
{
    /**
     * Simple resolutor for replacing a value by another one
     */

    public Replacement()
    {
        NAME = "Replacement";
        PRIORITY = 3;
        addType("keepLocal");
        addType("keepRemote");
        addType("random");
    }

    public String reconcile(String local, String remote, String base, String type)
    {
	if( !types.containsKey(type) )
        {
            return null;
        }

        if(type.equals("keepLocal"))
        {
	    return local;
        }

        if(type.equals("keepRemote"))
        {
	    return remote;
        }

        if(type.equals("random"))
        {
	    // Each side has probability one half on every call, so reconciling the same pair twice can
	    // give different results.
	    if(Math.random() < 0.5) { return local; }
	    else                    { return remote; }
	}

	return null;
    }

}
