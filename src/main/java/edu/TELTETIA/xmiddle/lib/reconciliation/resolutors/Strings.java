/*
 * Settles a conflict by concatenating both strings, with the type naming which side goes last.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation.resolutors;

import edu.TELTETIA.xmiddle.lib.reconciliation.Resolutor;

public class Strings extends Resolutor
{
    public Strings()
    {
        NAME = "Strings";
        PRIORITY = 1;
        addType("appendLocal");
	addType("appendRemote");
    }

    public String reconcile(String local, String remote, String base, String type)
    {
	if( !types.containsKey(type) )
        {
            return null;
        }

	if(type.equals("appendLocal"))
	{
	    // Local goes last: local "ab" and remote "cd" give "cdab".
	    return remote + local;
	}
	else if(type.equals("appendRemote"))
	{
	    return local + remote;
	}
	return null;
    }

}
