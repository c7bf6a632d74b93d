/*
 * Parses xml.txt with XMLParser as a SAX handler and prints what it collected. First come the
 * values found outside records, fetched with getGlobalElementMap(","). Then each record's values
 * from getRecordElementList are printed, framed by start and end lines. The results are read only
 * after parse returns, because the handler receives the document only through the parse callbacks.
 */
package com.midanix.test;

import com.midanix.XMLParser;
import com.bmc.arsys.pluginsvr.plugins.ARVendorField;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XMLTest {
	public static void main(String[] args) throws Exception {
		List<ARVendorField> vendorFieldList = new ArrayList<>();
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		List<Integer> skipLevels = new ArrayList<>();
		// The colon-separated path names the element that marks a record; no skip levels and no
		// vendor fields are given; "," joins repeated values.
		XMLParser handler = new XMLParser("order-headers:order-header", skipLevels, vendorFieldList, ",");
		
		File initialFile = new File("xml.txt");
		InputStream targetStream = new FileInputStream(initialFile);
		
		SAXParser parser = factory.newSAXParser();
		
		// Any parse or I/O failure leaves main, which declares Exception, so no partial results
		// are printed.
		parser.parse(targetStream, handler);
		
		Map<String,String> globalElementMap = handler.getGlobalElementMap(",");
		
		if(globalElementMap != null) {
			for (String key : globalElementMap.keySet()) {
				String value = globalElementMap.get(key);
				System.out.println("GlobalMap: " + key + " - " + value);
			}
		}
		
		List<Map<String,String>> recordElementList = handler.getRecordElementList();
		if(recordElementList != null) {
			for (Map<String,String> elementMap : recordElementList) {	
				System.out.println("Start Record");
				for (String key : elementMap.keySet()) {
					String value = elementMap.get(key);
					System.out.println("RecordMap: " + key + " - " + value);
				}
				System.out.println("End Record");
			}
		}
	}
}
