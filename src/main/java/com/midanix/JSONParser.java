package com.midanix;

import com.bmc.arsys.pluginsvr.plugins.ARVendorField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walks a JSON text, flattening values into element-path keys such as ROOT:a:b, and splits them
 * into global values and per-record maps.
 */
public class JSONParser {
	private int currentLevel = 0;
	private int recordIndicatorLevel = -1;
	
	private String elementPrefix = "ROOT:";  // the trailing : is stripped off when comparing against the record indicator
	private String tableRecordIndicator = "ROOT";
	
	private boolean inRecord = false;
	private String arrayDelimiter = ",";
	
	private Map<String, String> globalElementMap = new TreeMap<String, String>(); // Key - element name (ISA:01:01), Value - element Value (00)
	private Map<String, String> recordElementMap = new TreeMap<String, String>(); // Key - element name (ISA:01:01), Value - element Value (00)
	private Map<String, List<String>> arrayElementMap = new TreeMap<String, List<String>>(); // Key - element name (ISA:01:01), Value - list of element values
	private List<Map<String, String>> recordElementList = new ArrayList<Map<String,String>>();
	private List<Integer> skipLevelList = new ArrayList<Integer>();
	private List<String> fieldNameList = new ArrayList<String>();
	
	public JSONParser(List<ARVendorField> fieldList, String tableRecordIndicator, int recordIndicatorLevel, List<Integer> skipLevelList) {
		if (fieldList != null) {
			for (ARVendorField field:fieldList) {
				fieldNameList.add(field.getName());
			}
		}
		if (tableRecordIndicator != null) {
			this.tableRecordIndicator = tableRecordIndicator;
		}
		this.recordIndicatorLevel = recordIndicatorLevel;
		if (skipLevelList != null) {
			this.skipLevelList = skipLevelList;
		}
	}
	
	public void parse(String jsonText, String arrayDelimiter) {
		this.arrayDelimiter = arrayDelimiter;
		processValue(jsonText);
		
		// Each record's repeated keys were merged into it when it closed; the global ones left in
		// arrayElementMap are merged back here, so the global map is final only after parse returns.
		List<Map<String, String>> map = Functions.processArrays(arrayElementMap, globalElementMap, recordElementMap, fieldNameList, arrayDelimiter);
		
		// get(0) and get(1) assume the returned list has at least two entries.
		if (map != null && map.get(0) != null) globalElementMap = map.get(0);
		if (map != null && map.get(1) != null) recordElementMap = map.get(1);
	}
	
	private void processValue(String string) {
		// Each nested object or array is re-parsed from its toString() text, so deep documents are
		// serialised and parsed once per level.
		string = string.trim();
		if (string.startsWith("{")) {
			startRecord();
			JSONObject jsonObject = new JSONObject(string);
			Set<String> keySet = jsonObject.keySet();
			for (String key : keySet) {
				Object o = jsonObject.get(key);
			    if (o instanceof JSONObject || o instanceof JSONArray) {
			    	currentLevel++;
			    	// A skipped level adds no key to the path, so its children's keys join the
			    	// parent path; the same check on the way out keeps add and remove paired.
			    	if (!skipLevelList.contains(currentLevel)) {
			    		elementPrefix = Functions.addElementPrefix(elementPrefix, key);
			    	}
			    	processValue(o.toString());
			    	if (!skipLevelList.contains(currentLevel)) {
			    		elementPrefix = Functions.removeElementSuffix(elementPrefix, key);
			    	}
			    	// currentLevel is decremented after the prefix is removed, so the skip check
			    	// above sees the same level both times.
			    	currentLevel--;
			    } else {
			        addKey(elementPrefix + key, String.valueOf(o));
			    }
			}
			stopRecord();
		} else if (string.startsWith("[")) {
			JSONArray jsonArray = new JSONArray(string);
			for (Object o : jsonArray) {
				if (o instanceof JSONObject) {
					startRecord();
					processValue(o.toString());
					stopRecord();
				} else {
					// Scalars inside an array are stored under the array's own path, so several of
					// them land in arrayElementMap as repeated values.
					String element = elementPrefix.substring(0, elementPrefix.length()-1);  // take off trailing :
					addKey(element, o.toString());
				}
			}
		} else {
			System.out.println("JSON Document doesn't start with expected { or [, please correct: " + string);
		}
	}
	
	private void startRecord() {
		// elementPrefix always ends with ':', so this strips it; an empty prefix would throw here.
		String curElementStack = elementPrefix.substring(0, elementPrefix.length()-1);
		// A record opens when the path matches the indicator or the nesting depth equals
		// recordIndicatorLevel; nested matches inside an open record are ignored.
		if (!inRecord)
			if (curElementStack.equals(tableRecordIndicator) || currentLevel == recordIndicatorLevel) {
				inRecord = true;
				recordElementMap = new TreeMap<String, String>();
			}
	}
	
	private void stopRecord() {
		String curElementStack = elementPrefix.substring(0, elementPrefix.length()-1);
		if (inRecord)
			if (curElementStack.equals(tableRecordIndicator) || currentLevel == recordIndicatorLevel) {
				inRecord = false;
				recordElementList.add(recordElementMap);
				// Join this record's repeated values into this record alone
				Functions.processArrays(arrayElementMap, null, recordElementMap, fieldNameList, arrayDelimiter);
				arrayElementMap.keySet().removeAll(recordElementMap.keySet());
			}
	}
	
	private void addKey(String element, String value) {
		if (inRecord) {
			processMapElements(recordElementMap, element, value);
		} else {
			processMapElements(globalElementMap, element, value);
		}
	}
	
	/**
	 * First value goes in the map; later values for the same key are kept in arrayElementMap, with
	 * the first value copied in as list head.
	 */
	private void processMapElements(Map<String, String> map, String element, String value) {
		value = value.trim();
		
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
	}
	
	public List<Map<String, String>> getRecordElementList() {
		return recordElementList;
	}

	public Map<String, String> getGlobalElementMap() {
		return globalElementMap;
	}

	public Map<String, String> getRecordElementMap() {
		return recordElementMap;
	}
}
