package edu.TELTETIA.xmiddle.lib.reconciliation;

import java.io.FileInputStream;
import java.io.FileWriter;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Standalone driver that reads treeA.xml, treeB.xml, dataSchema.xsd and latestCommonTree.xml from
 * the working directory.
 */
public class startTestRec {
	
	public Document treeA;
	public Document treeB;
	public Document latestCommonTree;
	public Document dataSchema;
	public Document treeRec;
	
	public startTestRec() {
		try {			
			System.out.println("Starting test Reconciliation...");
			
			FileInputStream file1 = new FileInputStream ("treeA.xml");
			InputSource inputSource1 = new InputSource(file1);
			
			FileInputStream file2 = new FileInputStream ("treeB.xml");
			InputSource inputSource2 = new InputSource(file2);

			FileInputStream file3 = new FileInputStream ("dataSchema.xsd");
			InputSource inputSource3 = new InputSource(file3);

			FileInputStream file4 = new FileInputStream ("latestCommonTree.xml");
			InputSource inputSource4 = new InputSource(file4);

			// One parser is reused, so each getDocument() must follow its own parse() before the
			// next parse starts.
			DOMParser parser = new DOMParser();
		    parser.setIncludeIgnorableWhitespace(false);     
		        	        
		    parser.parse(inputSource1);
		    treeA = parser.getDocument();
		    
		    parser.parse(inputSource2);
		    treeB = parser.getDocument();

		    // The schema is loaded as a plain DOM document, not as a validating schema.
		    parser.parse(inputSource3);
		    dataSchema = parser.getDocument();

		    parser.parse(inputSource4);
		    latestCommonTree = parser.getDocument();
		        
		} catch (Exception ex) {
		    ex.printStackTrace();
		}	
	}
	
	public void executeReconciliation() {
	    long time = System.currentTimeMillis();
		
		treeRec = LevelTreeReconcile.reconcile(treeA, treeB, latestCommonTree, dataSchema);	
	    
	    // Measures only the reconcile call, not parsing or serialization.
	    long total = System.currentTimeMillis() - time;
	    System.out.println("Total execution time: "+total);
	    
	    // The third argument turns on indenting.
	    OutputFormat format1 = new OutputFormat("xml", "UTF-8", true);	
		try {
			FileWriter out = new FileWriter("treeRec.xml");
			XMLSerializer s1 = new XMLSerializer(out, format1);
			s1.serialize(treeRec.getDocumentElement());			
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
