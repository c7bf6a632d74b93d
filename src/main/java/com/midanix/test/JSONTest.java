/*
 * Parses json.txt with JSONParser against six vendor field paths and prints what it collected. The
 * file is read into one string. The parser is built with the field list, the root name "ROOT" and
 * an empty skip-level list, and parse is called with "," before any result is read. Values found
 * outside records come from getGlobalElementMap, and each record's values come from
 * getRecordElementList. Both are printed first as counts and then key by key.
 */
package com.midanix.test;

import com.midanix.Functions;
import com.midanix.JSONParser;
import com.bmc.arsys.api.CharacterFieldLimit;
import com.bmc.arsys.pluginsvr.plugins.ARVendorField;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSONTest {
	public static void main(String[] args) {
		List<ARVendorField> vendorFieldList = new ArrayList<>();
		// Each path starts with ROOT, the same root name later given to the parser, with colons
		// between levels; every field is built with the same other arguments, so only the path
		// differs.
		vendorFieldList.add(new ARVendorField("ROOT:Data:urgency", -1, 4, new CharacterFieldLimit(0, 1, 3, "", "", 0)));
		vendorFieldList.add(new ARVendorField("ROOT:Data:assignee_group", -1, 4, new CharacterFieldLimit(0, 1, 3, "", "", 0)));
		vendorFieldList.add(new ARVendorField("ROOT:Data:impact", -1, 4, new CharacterFieldLimit(0, 1, 3, "", "", 0)));
		vendorFieldList.add(new ARVendorField("ROOT:Data:status", -1, 4, new CharacterFieldLimit(0, 1, 3, "", "", 0)));
		vendorFieldList.add(new ARVendorField("ROOT:Data:estimated_fix_date", -1, 4, new CharacterFieldLimit(0, 1, 3, "", "", 0)));
		vendorFieldList.add(new ARVendorField("ROOT:Data:external_reference_id", -1, 4, new CharacterFieldLimit(0, 1, 3, "", "", 0)));
		
		String fileName = "json.txt";
		InputStream is = null;
		JSONParser parser = null;	
		try {
			is = new FileInputStream(new File(fileName));
			// The whole stream is decoded as UTF-8 into one string, because parse takes text
			// rather than a stream.
			String output = Functions.processInputStream(is, "UTF-8");
			List<Integer> skipLevelList = new ArrayList<>();
			parser = new JSONParser(vendorFieldList, "ROOT", -1, skipLevelList);
	
			parser.parse(output, ",");
		}
		catch(IOException ex) {
			System.out.println("IOException: " + ex.getMessage());
		}
		finally {
			// is stays null when the file could not be opened, so close is tried only on a stream
			// that was actually created.
			if(is != null) {
				try {
					is.close();
				} catch (IOException ex_) {
					System.out.println("IOException: " + ex_.getMessage());
				}
			}
		}
		
		Map<String,String> globalElementMap = parser.getGlobalElementMap();
		List<Map<String,String>> recordElementList = parser.getRecordElementList();
		
		if(globalElementMap != null) {
			System.out.println("GlobalMap: " + globalElementMap.size());
		}
		
		if(recordElementList != null) {
			System.out.println("RecordMap: " + recordElementList.size());
		}
		if(globalElementMap != null) {
			for (String key : globalElementMap.keySet()) {
				String value = globalElementMap.get(key);
				System.out.println("GlobalMap: " + key + " - " + value);
			}
		}
		
		if(recordElementList != null) {
			for(Map<String,String> elementMap : recordElementList) {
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
