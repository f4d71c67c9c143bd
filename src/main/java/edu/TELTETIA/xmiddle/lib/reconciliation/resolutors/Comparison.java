/*
 * Chooses one of two conflicting integer values, the smaller for "lesser" and the larger for
 * "greater", and returns the chosen input string unchanged rather than the parsed number.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation.resolutors;

import edu.TELTETIA.xmiddle.lib.reconciliation.Resolutor;

public class Comparison extends Resolutor
{
    public Comparison()
    {
        NAME = "Comparison";
        PRIORITY = 2;
        addType("lesser");
        addType("greater");
    }

    public String reconcile(String local, String remote, String base, String type)
    {
	if( !types.containsKey(type) )
        {
            return null;
        }
	int l;
	int r;

	try
	{
            // Nothing is trimmed here, so surrounding spaces make parsing fail and the method
            // returns null.
            l = Integer.parseInt(local);
            r = Integer.parseInt(remote);
	}
	catch(NumberFormatException e)
	{
            System.err.println("Resolutor: "+e.getMessage());
            return null;
	}

        if(type.equals("lesser"))
        {
            // Ties go to remote: "07" against "7" returns "7".
            if(l < r)
	    {
		return local;
	    }
	    else
	    {
		return remote;
	    }
        }

        if(type.equals("greater"))
        {
            if(l > r)
	    {
		return local;
	    }
	    else
	    {
		return remote;
	    }
        }
	return null;
    }

}
