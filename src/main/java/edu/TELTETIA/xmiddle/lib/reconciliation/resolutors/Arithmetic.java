/*
 * Combines two conflicting integer values into one computed string for the chosen operation, and
 * uses base, the common ancestor value, only for "add". The constructor registers each operation
 * name through addType and sets NAME and PRIORITY. reconcile checks the requested name against
 * types, trims and parses the inputs, then dispatches on the name.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation.resolutors;

import edu.TELTETIA.xmiddle.lib.reconciliation.Resolutor;

public class Arithmetic extends Resolutor
{
    public Arithmetic()
    {
        NAME = "Arithmetic";
        PRIORITY = 0;
        addType("add");
	addType("greater");
	addType("multiply");
        addType("average");
        addType("subtractLocal");
        addType("subtractRemote");
        addType("divideByLocal");
        addType("divideByRemote");
    }

    public String reconcile(String local, String remote, String base, String type)
    {
	if( !types.containsKey(type) )
        {
            return null;
        }
	int l;
	int r;
	int b;
	try
	{
            l = Integer.parseInt(local.trim());
            r = Integer.parseInt(remote.trim());
	    // A null base counts as 0, so "add" then gives plain local plus remote.
	    if(base == null)
	    {
		b = 0;
	    }
	    else
	    {
		b = Integer.parseInt(base.trim());
	    }
	}
	catch(NumberFormatException e)
	{
            System.err.println("Resolutor: "+e.getMessage());
            System.err.println("1. '"+local+"' 2. '"+remote+"'");
            return null;
	}

        if(type.equals("add"))
        {
	    // Applies both changes relative to base: base 10, local 12 and remote 15 give 10 + 2 + 5 =
	    // 17.
	    return Integer.toString(b + (l-b) + (r-b));
        }
        else if(type.equals("greater"))
        {
	    if(l > r)
	    {
		return Integer.toString(l);
	    }
	    else
	    {
		return Integer.toString(r);
	    }
	}
        else if(type.equals("average"))
	{
	    // Integer division truncates toward zero: 3 and 4 give 3, and -3 and 0 give -1.
	    return Integer.toString((l+r)/2);
	}
	else if(type.equals("multiply"))
	{
	    return Integer.toString(l*r);
	}
	else if(type.equals("subtractLocal"))
	{
	    return Integer.toString(r-l);
	}
	else if(type.equals("subtractRemote"))
	{
	    return Integer.toString(l-r);
	}
        else if(type.equals("divideByLocal"))
	{
            // A zero divisor gives the text "NaN" rather than throwing; other quotients are
            // decimal strings, such as "2.5" for 5 over 2.
            if(l == 0)
            {
                return Double.toString(Double.NaN);
            }
	    return Double.toString((double) r/l);
	}
        else if(type.equals("divideByRemote"))
	{
            if(r == 0)
            {
                return Double.toString(Double.NaN);
            }
	    return Double.toString((double) l/r);
	}
	return null;
    }
}
