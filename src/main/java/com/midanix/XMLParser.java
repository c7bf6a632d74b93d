/*
 * Turns an XML document fed in by a SAX parser into flat string maps keyed by the path of element
 * names, with attributes keyed by that path plus the attribute name. Unless its depth is in
 * skipLevelList, startElement extends the path and opens a record when the path matches
 * tableRecordIndicator; characters gathers text, and endElement stores it, closes the record into
 * recordElementList and trims the path. Values outside any record go to the global map. A key seen
 * twice keeps its first value in the map and collects all its values in arrayElementMap, which
 * Functions.processArrays joins when a record closes and again in each getter.
 */
package com.midanix;

import com.bmc.arsys.pluginsvr.plugins.ARVendorField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {
	private String elementName = "";
	private String elementValue = "";
	private String tableRecordIndicator = "";
	private String elementPrefix = "";
	/**
	 * Depth of the element being parsed, starting at 1 for the root; it is raised and lowered for
	 * skipped levels too, so it stays matched to the document nesting.
	 */
	private int currentLevel;

	private List<Map<String, String>> recordElementList = new ArrayList<Map<String,String>>();
	private List<Integer> skipLevelList = new ArrayList<Integer>();
	private List<String> fieldNameList = new ArrayList<String>();
	private Map<String, String> globalElementMap = new HashMap<String, String>(); // Key - element name + attribute name, Value - element
	private Map<String, String> recordElementMap;
	/**
	 * Holds every value of a key seen more than once, in arrival order, with the first value taken
	 * from the map when the repeat appears.
	 */
	private Map<String, List<String>> arrayElementMap = new TreeMap<String, List<String>>();
	private boolean inRecord = false;
	/**
	 * Used only when a record closes; the two map getters take their own delimiter.
	 */
	private String arrayDelimiter;

	public XMLParser(String tableRecordIndicator, List<Integer> skipLevelList, List<ARVendorField> fieldList, String arrayDelimiter) {
		this.arrayDelimiter = arrayDelimiter;
		if (fieldList != null) {
			for (ARVendorField field:fieldList) {
				fieldNameList.add(field.getName());
			}
		}
		if (tableRecordIndicator != null) {
			this.tableRecordIndicator = tableRecordIndicator;
		}
		if (skipLevelList != null) {
			this.skipLevelList = skipLevelList;
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
	   currentLevel++;
	   // A skipped depth adds nothing to the path, so for <a><b><c> with skipLevelList [2], the
	   // key for c is built from a and c alone.
	   if (!skipLevelList.contains(currentLevel)) {
		   elementName = qName.trim();
		   elementPrefix = Functions.addElementPrefix(elementPrefix, elementName);

		   // Compares the path without its last character, so tableRecordIndicator must name the
		   // whole path from the root, not a bare element name.
		   if (elementPrefix.substring(0, elementPrefix.length()-1).equals(tableRecordIndicator)) {
			   inRecord = true;
			   recordElementMap = new HashMap<String, String>();
		   }

		   // process attributes on the element by extracting the attribute name and value
		   for (int i = 0, n = attributes.getLength(); i < n; i++) {
				String attName = attributes.getLocalName(i).trim();
				String attValue = attributes.getValue(i).trim();

				// Attributes on the record element itself already go into the new record map,
				// because inRecord was just set.
				if (inRecord) {
					recordElementMap = populateMap(recordElementMap, elementPrefix + attName, attValue);
				} else {
					globalElementMap = populateMap(globalElementMap, elementPrefix + attName, attValue);
				}
		   }
		   
		   // Clears text gathered earlier, so only this element's own characters are stored when
		   // it ends.
		   elementValue = "";
	   }
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
	  // currentLevel is still this element's depth here, so this matches the skip test made in
	  // startElement.
	  if (!skipLevelList.contains(currentLevel)) {
		  elementName = qName.trim();
		  String noAtt = elementPrefix.substring(0, elementPrefix.length()-1);
		  // Empty text is not stored, so an element with no text or only whitespace adds no key
		  // and cannot start a repeat.
		  if (!elementValue.isEmpty()) {
			  if (inRecord) {
				  recordElementMap = populateMap(recordElementMap, noAtt, elementValue);
			  } else {
				  globalElementMap = populateMap(globalElementMap, noAtt, elementValue);
			  }
		  }
		  elementValue = "";
		  // The record closes after its element's own text is stored, so that text lands in the
		  // record map.
		  if (elementPrefix.substring(0, elementPrefix.length()-1).equals(tableRecordIndicator)) {
			  inRecord = false;
			  recordElementList.add(recordElementMap);
			  // Join this record's repeated values into this record alone
			  Functions.processArrays(arrayElementMap, null, recordElementMap, fieldNameList, arrayDelimiter);
			  // Drops the keys this record holds from arrayElementMap, so their repeats do not
			  // carry into the next record or the global map.
			  arrayElementMap.keySet().removeAll(recordElementMap.keySet());
		  }
		  // The path is trimmed only after the record check, so that check still sees the closing
		  // element's full path.
		  elementPrefix = Functions.removeElementSuffix(elementPrefix, elementName);
	  }
		// Runs for skipped levels too, undoing the increment made in startElement.
		currentLevel--;
	}

	@Override
	public void characters(final char ch[], final int start, final int length) throws SAXException {
		// SAX may deliver one element's text over several calls, so each trimmed piece is
		// appended, and whitespace between pieces is lost.
		String elementCharacters = new String(ch, start, length);
		elementCharacters = elementCharacters.trim();
		if (!globalElementMap.containsKey(elementName) || !elementCharacters.isEmpty()) {  // means that if there are multiple elements of this
																						   // they all must have values...
																						   // a blank element will not overwrite a populated one
			elementValue += elementCharacters;
		}
	}
	
	private Map<String, String> populateMap(Map<String, String> map, String element, String value) {
		value = value.trim();
		
		// The first value of a key goes straight into the map. A second value leaves the map entry
		// alone and starts a list: x then y gives map value x and list [x, y], and a later z makes
		// the list [x, y, z].
		if (!map.containsKey(element)) {
			map.put(element, value);	
		} else {
			// since the element already exists, we need to process it
			
			// first grab the existing values in an array list
			List<String> currentValueList = arrayElementMap.get(element);
			// if the list is null, then that element has never been populated
			if (currentValueList == null) {
				String curValue = map.get(element);
				
				currentValueList = new ArrayList<String>();
				
				// populate with the already existing value
				currentValueList.add(curValue);
			}
			
			// now add the value that just came in
			currentValueList.add(value);
			
			// update our temp array map with the updated values
			arrayElementMap.put(element, currentValueList);
		}

		// Returns the same map it was given, changed in place.
		return map;
	}
	
	/**
	 * Each call joins the remaining repeated keys with the given delimiter and keeps the first
	 * result as the global map, so the map is complete only after the whole document is parsed.
	 */
	public Map<String, String> getGlobalElementMap(String arrayDelimiter) {
		List<Map<String, String>> mapList = Functions.processArrays(arrayElementMap, globalElementMap, recordElementMap, fieldNameList, arrayDelimiter);
		
		if (mapList != null && mapList.get(0) != null) globalElementMap = mapList.get(0);
		
		return globalElementMap;
	}

	/**
	 * Performs the same join as getGlobalElementMap but keeps the second result, the map of the
	 * last record opened.
	 */
	public Map<String, String> getRecordElementMap(String arrayDelimiter) {
		List<Map<String, String>> mapList = Functions.processArrays(arrayElementMap, globalElementMap, recordElementMap, fieldNameList, arrayDelimiter);
		
		if (mapList != null && mapList.get(1) != null) recordElementMap = mapList.get(1);
		
		return recordElementMap;
	}

	/**
	 * Holds one map per closed record element, in document order.
	 */
	public List<Map<String, String>> getRecordElementList() {
		return recordElementList;
	}
}
