/*
 * Test driver that reads two XML trees, their latest common tree and a data schema from fixed file
 * names in the working directory. It runs LevelTreeReconcile on them, times the call and writes
 * the result to treeRec.xml. main builds the object, whose constructor parses all four inputs into
 * the public fields, then calls executeReconciliation, which reads those fields. A plain
 * comparison of the two input roots is printed afterwards for contrast.
 */
package edu.TELTETIA.xmiddle.lib.reconciliation;

import java.io.FileInputStream;
import java.io.FileWriter;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class startTestRec {
	
	public Document treeA;
	public Document treeB;
	public Document latestCommonTree;
	public Document dataSchema;
	public Document treeRec;
	
	public startTestRec() {
		try {			
			System.out.println("Starting test Reconciliation...");
			
			// All four files are opened before any parse, so a missing file stops the constructor
			// with every tree left null.
			FileInputStream treeAFile = new FileInputStream ("treeA.xml");
			InputSource treeASource = new InputSource(treeAFile);
			
			FileInputStream treeBFile = new FileInputStream ("treeB.xml");
			InputSource treeBSource = new InputSource(treeBFile);

			FileInputStream dataSchemaFile = new FileInputStream ("dataSchema.xsd");
			InputSource dataSchemaSource = new InputSource(dataSchemaFile);

			FileInputStream latestCommonTreeFile = new FileInputStream ("latestCommonTree.xml");
			InputSource latestCommonTreeSource = new InputSource(latestCommonTreeFile);

			DOMParser parser = new DOMParser();
		    // Asks the parser to leave out whitespace it classes as ignorable, so it does not
		    // appear as text nodes in the trees.
		    parser.setIncludeIgnorableWhitespace(false);     
		        	        
		    // One parser is reused, and getDocument returns the tree from the latest parse, so
		    // each field must be read right after its own parse call.
		    parser.parse(treeASource);
		    treeA = parser.getDocument();
		    
		    parser.parse(treeBSource);
		    treeB = parser.getDocument();

		    parser.parse(dataSchemaSource);
		    dataSchema = parser.getDocument();

		    parser.parse(latestCommonTreeSource);
		    latestCommonTree = parser.getDocument();
		        
		} catch (Exception ex) {
		    ex.printStackTrace();
		}	
	}
	
	public void executeReconciliation() {
	    // Elapsed time is in milliseconds and covers only the reconcile call, not the file output
	    // below.
	    long time = System.currentTimeMillis();
		
		treeRec = LevelTreeReconcile.reconcile(treeA, treeB, latestCommonTree, dataSchema);	
	    
	    long total = System.currentTimeMillis() - time;
	    System.out.println("Total execution time: "+total);
	    
	    OutputFormat format = new OutputFormat("xml", "UTF-8", true);	
		try {
			FileWriter out = new FileWriter("treeRec.xml");
			XMLSerializer serializer = new XMLSerializer(out, format);
			serializer.serialize(treeRec.getDocumentElement());			
			out.close();
		    System.out.println("Generating XMLTreeDiff code...");
		} catch(Exception e) {
		    e.printStackTrace(System.err);
		}
		System.out.println("_______________________________________________________");
		
		
		//Doing a normal code reconciliation as comparison
		if(LevelTreeReconcile.areNodesEqual(treeA.getDocumentElement(), treeB.getDocumentElement())) {
		    System.out.println("Traditional comparison with Resolutor mechanism: Nodes are equal");
		}
		else {
    	    System.out.println("Traditional comparison with Resolutor mechanism: Nodes are not equal");
		}
		//End normal code reconciliation
			
	}
	
	
	
	public static void main(String[] args) {
		startTestRec obj = new startTestRec();
		// latestCommonTree is parsed last, so it is null when any input is missing or malformed.
		if (obj.latestCommonTree == null) System.exit(1);
		obj.executeReconciliation();
	}

}
