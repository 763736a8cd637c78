/*
 * Merges two XML strings and renumbers the merged Params. getCombinedXMl cuts the second string
 * from its first Param named "1" to the end and counts "Param" in that slice. It reads the fourth
 * Param's value from the first string, strips "</CustOpts></PostAuth>" from it and appends the
 * slice. updateParamXml parses the merged text, has updateParamValues raise that value by the
 * count and renumber later names, then serializes it with a fresh declaration. Count and value
 * pass through static fields, so getCombinedXMl must run first; any failure yields an empty
 * string.
 */
package com.dallavan.helper;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CombinedXML {
	/**
	 * Copied from Printer.help once when the class loads; it gates all debug logging in this
	 * class.
	 */
	private static volatile boolean help = Printer.help;
	private static String logTag="RDs-Helper-v0.10 CombinedXML";
	/**
	 * Shared by all instances; written by getCombinedXMl and read later by updateParamValues.
	 */
	private static int paramCount=0;
	
	/**
	 * Value attribute text of the fourth Param, kept as text; updateParamValues needs it to parse
	 * as an int.
	 */
	private static String resultIntValue="";
	/**
	 * Returns the merged XML, or an empty string if either input is empty or any step fails.
	 */
	public String getCombinedXMl(String preAuthXml, String EncryptedCustOpts ) {
				String postAuth_dataXML = "";
		        resultIntValue = "";
		        if (!TextUtils.isEmpty(preAuthXml) && !TextUtils.isEmpty(EncryptedCustOpts)) {
		            String subXML = null;
		            try {


		            	// If no Param named "1" is present, substring(-1) throws, subXML stays
		            	// null and the later concat fails, so the result is empty.
		            	subXML = EncryptedCustOpts.substring(EncryptedCustOpts.indexOf("<Param name=\"1\""));
		            	if(help) Log.d(logTag	,"sub xml is : " + subXML);

		            	String param = subXML;

		            	// Count the occurrences of "Param" in the sub XML
		            	int index = param.indexOf("Param");
		            	// Reset only after the substring succeeds; if the substring throws, this
		            	// keeps the previous call's count.
		            	paramCount = 0;
		            	while (index != -1) {
		            	paramCount++;
		            	// Skipping one character past each match moves the search to the next
		            	// occurrence. For <Param name="1"/><Param name="2"/> the count is 2; a
		            	// closing </Param> tag also counts.
		            	param = param.substring(index + 1);
		            	index = param.indexOf("Param");
		            	}
		               
		            } catch (Exception ex) {
		                ex.printStackTrace();
		            }

		            if(help) Log.d(logTag,"count value is: " + paramCount);
		            if(help) Log.d(logTag,"sub xml is : "+subXML);

		            // The closing tags are removed so the appended slice continues inside the
		            // still-open elements.
		            String preAuthXml_new = preAuthXml.replace("</CustOpts></PostAuth>", "");
		            try {
		            	// getBytes uses the platform default charset.
		            	ByteArrayInputStream istream = new ByteArrayInputStream(preAuthXml.getBytes());
		    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    			factory.setIgnoringComments(true);
		    			DocumentBuilder builder = factory.newDocumentBuilder();
		    			Document doc = builder.parse(istream);
		    			ArrayList<String> elementAttributes=new ArrayList<>();
		    	        NodeList nodeList = doc.getElementsByTagName("Param");
		    	        Element baseElmntparam= (Element)nodeList.item(0);
		    	 		if(baseElmntparam != null)
		    			{

		    			 	NamedNodeMap attributes = baseElmntparam.getAttributes();
		    			 	for(int i=0;i<attributes.getLength();i++)
		    			 	{
		    			 		elementAttributes.add(attributes.item(i).getNodeName());
		    			 	}
		    	 		}
		    	 		else
		    	 		{
		    	 		   if(help) Log.d(logTag,"baseElmntparam = "+baseElmntparam);
		    	 		}
		    	 		// Attributes are checked on the first Param but read from the fourth; with
		    	 		// fewer than four Params item(3) is null, and the exception leaves the
		    	 		// result empty.
		    	 		if(elementAttributes.contains("name"))
		    	 		{

		        	        String resultValueName = doc.getElementsByTagName("Param").item(3).getAttributes().getNamedItem("name").getTextContent();
		    	 			if(help) Log.d(logTag,"resultValueName = "+resultValueName);
		    	 		}
		    	 		if(elementAttributes.contains("value"))
		    	 		{
		        	        resultIntValue = doc.getElementsByTagName("Param").item(3).getAttributes().getNamedItem("value").getTextContent();
		    	            if(help) Log.d(logTag,"resultIntValue = "+resultIntValue);
		    	     		
		    	 		}
		    	 		
						// The parsed document only supplies the value; the merge itself is plain
						// text concatenation.
						postAuth_dataXML = updateParamXml(preAuthXml_new.concat(subXML));
						if(help) Log.d(logTag, "updated_dataXML : "+postAuth_dataXML);
						
		    		} catch (Exception ex) {
		                ex.printStackTrace();
		    		}   		 		
	        }
	        return postAuth_dataXML;
	 }
	
	private static String updateParamXml(String subXML)  {
	        String updatedstring = "";
	        try {
	            Document document = parseDocument(subXML);

	            updateParamValues(document);

	            updatedstring = serializeDocument(document);

	        // The declaration is added by hand because serializeDocument omits it.
	        updatedstring = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + updatedstring;
	            if(help) Log.d(logTag, "updated string is :" + updatedstring);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return updatedstring;
	 }
	
	private static void updateParamValues(Document document)  {
	        try {
	            // Example: value "5" and a count of 3 give 8. An empty or non-numeric value throws
	            // here and is rethrown to updateParamXml.
	            int newResultValue = Integer.parseInt(resultIntValue)+paramCount;

	            // Counts every element in the document, not only Params; this size bounds the
	            // renaming loop.
	            NodeList nList = document.getElementsByTagName("*"); 
	            
	            ArrayList<String> nodeNames=new ArrayList<>();
	            for(int i=0;i<nList.getLength();i++) {
	            	nodeNames.add(nList.item(i).getNodeName());
	            }
	            
	            ArrayList<String> elementAttributes=new ArrayList<>();
    	        NodeList nodeList = document.getElementsByTagName("Param");
    	        Element baseElmntparam= (Element)nodeList.item(0);
    	 		if(baseElmntparam != null)
    			{

    			 	NamedNodeMap attributes = baseElmntparam.getAttributes();
    			 	for(int i=0;i<attributes.getLength();i++)
    			 	{
    			 		elementAttributes.add(attributes.item(i).getNodeName());
    			 	}
    	 		}
    	 		else
    	 		{
    	 		   if(help) Log.d("main","baseElmntparam = "+baseElmntparam);
    	 		}
    	 		if(elementAttributes.contains("name"))
    	 		{
        	        String resultValueName = document.getElementsByTagName("Param").item(3).getAttributes().getNamedItem("name").getTextContent();
    	 			if(help) Log.d("main","resultValueName = "+resultValueName);
		     		
    	 		}
    	 		if(elementAttributes.contains("value"))
    	 		{
        	        NamedNodeMap attr = document.getElementsByTagName("Param").item(3).getAttributes();
        	        Node nodeAttr = attr.getNamedItem("value");
    	 			nodeAttr.setTextContent(String.valueOf(newResultValue));
    	            
    	     		
    	 		}
    	 		// Renumber the name attribute of the appended Params, continuing after the original value
    	 		int j=1;
    	 		// Example: value 5 and 15 elements run i from 12 to 15, renaming Params at
    	 		// positions 9 to 12 to "6" through "9". An index past the last Param gives a null
    	 		// node and a NullPointerException that reaches updateParamXml's catch.
    	 		for(int i=Integer.parseInt(resultIntValue)+7;i<=nodeNames.size();i++)
    	 		{
    	 			int j1=Integer.parseInt(resultIntValue);
    	 			if(elementAttributes.contains("name"))
    	 			{ 	        	        
	            	    NamedNodeMap attr = document.getElementsByTagName("Param").item(i-3).getAttributes();
	            	    Node nodeAttr = attr.getNamedItem("name");
	        	 		nodeAttr.setTextContent(String.valueOf(j1+j));	        	 		
	        	 		j++;   	        	 		
    	 			}
    	 		}

	        } catch (NumberFormatException ex) {
	            ex.printStackTrace();
	            throw ex;
	        }
	 }
	
	/**
	 * Returns null if the transform fails, since the exception is only printed.
	 */
	private static String serializeDocument(Document document) throws Exception {
		String output = null;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("omit-xml-declaration", "yes");

			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			output = writer.getBuffer().toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		
		}

		return output;
	 }
	
	/**
	 * Unlike serializeDocument, parse failures are rethrown, so updateParamXml stops before any
	 * update.
	 */
	private static Document parseDocument(String xmlString) throws Exception {
		Document document = null;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			StringReader reader = new StringReader(xmlString);
			InputSource source = new InputSource(reader);
			
			document= docBuilder.parse(source);
		} catch (Exception ex) {
			ex.printStackTrace();
			
			throw ex;
		}
      return document;
		
	 }
	
}
