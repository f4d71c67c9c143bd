package edu.TELTETIA.xmiddle.lib.reconciliation;

import java.util.Hashtable;
import java.util.Set;

/**
 * Abstract class for the ConflictResolutor
 * The Resolutor performs two tasks:
 *
 * 1.  providing a priority [0..MAX_FLOAT]
 * 2.  implementing the resolutor strategy
 */

public abstract class Resolutor {
    protected String NAME;
    protected double PRIORITY;
    protected Hashtable types;

    public Resolutor() {
        types = new Hashtable();
    }

    public String getName() {
        return NAME;
    }

    public double getPriority() {
        return PRIORITY;
    }

    public Set getTypes() {
        return types.keySet();
    }    

    /**
     * Orders by ascending priority. The class does not implement Comparable, so sorting
     * collections needs an explicit comparator.
     */
    public int compareTo(Resolutor r) {
        return new Double(this.getPriority()).compareTo(new Double(r.getPriority()));
    }

    /**
     * Both types must have been added through addType; otherwise a null Integer is compared.
     */
    public int compareTypes(String t1, String t2) {
        return ((Integer)types.get(t1)).compareTo((Integer)types.get(t2));
    }

    /**
     * Reconcile two element to match the local element with
     * the remote one.
     *
     * @param local the element on the local side before update
     * @param remote the updated element from the mobile
     * @param base the old reconciled element
     * @param type the resolutor type that the data schema names
     */

    public abstract String reconcile(String local, String remote, String base, String type);

    protected void addType(String type){
        // A type's rank is the table size at insertion. For example, adding "a" then "b" gives
        // a=0, b=1, and adding "a" again gives a=2.
        types.put(type, new Integer(types.size()));
    }
}
