/*
 * Holds a version made of two string IDs, a number and a flag marking it as an edition. Its text
 * form is "id1,id2,N", with a trailing 'v' when it is not an edition. The string constructor reads
 * only the number part in that same suffix style. Each inc variant returns a new object numbered
 * one higher and marked as a non-edition.
 */
package edu.TELTETIA.xmiddle.tree;

import edu.TELTETIA.xmiddle.framework.tree.Version;

public class PrimaryIDVersion implements Version{
	private String primaryID1;
	private String primaryID2;
	private int versionNumber;
	private boolean isEdition;

	public PrimaryIDVersion(String primaryID1,String primaryID2,int versionNumber,boolean isEdition) {
		this.primaryID1 = primaryID1;
		this.primaryID2 = primaryID2;
		this.versionNumber = versionNumber;
		this.isEdition = isEdition;
	}

	public PrimaryIDVersion(String primaryID1,String primaryID2,String versionString) throws NumberFormatException {
		this.primaryID1 = primaryID1;
		this.primaryID2 = primaryID2;
		try {
		// "3v" gives number 3 as a non-edition, and "3" gives an edition. An empty string makes
		// charAt(-1) throw, which is caught, so the fields stay 0 and false. A non-numeric string
		// throws NumberFormatException to the caller.
		if (versionString.charAt(versionString.length()-1) == 'v') {
			versionNumber = Integer.parseInt(versionString.substring(0,versionString.length()-1));
			isEdition = false;
		} else {
			versionNumber = Integer.parseInt(versionString);
			isEdition = true;
		}} catch (IndexOutOfBoundsException e) {e.printStackTrace();}
	}

	public short compare(Version other) {
		// Only the numbers are compared, so the IDs and the edition flag are ignored: 2 against 5
		// returns 1.
		if (other.getNumber() > versionNumber) return -1;
		else if (other.getNumber() < versionNumber) return 1;
		else return 0;
	}
	
	public int getNumber() {return versionNumber;}
	public Object[] getIDs() {
		// A new array is built on each call, so callers can change it without affecting the stored
		// IDs.
		String[] ids = new String[2];
		ids[0] = primaryID1;
		ids[1] = primaryID2;
		return ids;
	}
	
	// inc(Object)
	public Version inc(Object identifier) {
			return new PrimaryIDVersion(primaryID1,(String)identifier,versionNumber+1,false);
	}

	// inc(Object,Object)
	public Version inc(Object identifier1,Object identifier2) {
		return new PrimaryIDVersion((String)identifier1,(String)identifier2,versionNumber+1,false);
	}

	public void setEdition(boolean isEdition) {
		this.isEdition = isEdition;
	}
	
	public Version inc() {
		return new PrimaryIDVersion(primaryID1,primaryID2,versionNumber+1,false);
	}
	
	public String toString() {
		if (!isEdition) return new StringBuffer().append(primaryID1).append(',').append(primaryID2).append(',').append(versionNumber).append('v').toString();
		else return new StringBuffer().append(primaryID1).append(',').append(primaryID2).append(',').append(versionNumber).toString();
	}
	
	public boolean isEdition() {return isEdition;}
	public Version toEdition() {return new PrimaryIDVersion(primaryID1,primaryID2,versionNumber,true);}
	public Version toVersion() {return new PrimaryIDVersion(primaryID1,primaryID2,versionNumber,false);}
}
