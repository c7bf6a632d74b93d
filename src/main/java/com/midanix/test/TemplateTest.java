/*
 * Fills a template read from json.txt with field values through Functions.replaceTemplateValues
 * and prints the template before and after. The file is read line by line into one string. Keys of
 * the value map are colon-separated paths under ROOT, one path is passed as optional, null is
 * given as the fourth argument, and "|" is passed last.
 */
package com.midanix.test;

import com.midanix.Functions;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateTest {
	public static void main(String[] args) {
		BufferedReader reader = null;
		
		// A missing file is reported and ends the run.
		try {
			reader = new BufferedReader(new FileReader("json.txt"));
		}
		catch(FileNotFoundException e) {
			System.out.println("Unable to read json.txt: " + e.getMessage());
			return;
		}
	
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		
		try {
			while( (line = reader.readLine()) != null ) {
				// readLine strips line endings, so the platform separator is added back after each
				// line; the template therefore ends with a separator even if the file did not.
				stringBuilder.append(line + System.lineSeparator());
			}
		} catch(IOException e) {
			
		} finally {
			try {
				reader.close();
			} catch(IOException e) {
				
			}
		}
		
		String template = stringBuilder.toString();
		
		Map<String, Object> fieldNameValueMap = new HashMap<>();
		
		fieldNameValueMap.put("ROOT:OrderHeader:OrderId", "0");
		fieldNameValueMap.put("ROOT:OrderHeader:EffectiveDate", "09/10/2019");
		fieldNameValueMap.put("ROOT:OrderHeader:OrderName", "MRNITest");
		fieldNameValueMap.put("ROOT:OrderHeader:OrderType", "Initial");
		fieldNameValueMap.put("ROOT:OrderHeader:TaskOrderNumber", "string");
		fieldNameValueMap.put("ROOT:OrderHeader:Contract", "EUHWRNI");
		fieldNameValueMap.put("ROOT:OrderHeader:Status", "Status");
		fieldNameValueMap.put("ROOT:OrderHeader:Uic", "M00020");
		fieldNameValueMap.put("ROOT:OrderHeader:FiscalYear", "2019");
		fieldNameValueMap.put("ROOT:OrderHeader:Comment", "This is a task order test for RNI testing");
		// This value is itself JSON text, an array holding one service object, and it goes into
		// the map as a plain string.
		fieldNameValueMap.put("ROOT:ServicesJson", "[{ \"Dodaac\": \"string\", \"ShippingPoc\": \"string\", \"RemedyId\": \"string\", \"ServiceId\": \"0\", \"FiscalYear\": \"2019\", \"ClinId\": \"string\", \"ServiceStartDate\": \"09/21/2019\", \"ServiceEndDate\": \"09/30/2019\", \"MappedServicesIds\": [0], \"AssetInformation\": { \"MachineName\": \"string\", \"AssetId\": \"string\", \"DeliveryDate\": \"\", \"SerialNumber\": \"string\", \"WallJack\": \"string\", \"Location\": { \"FourCode\": \"string\", \"Building\": \"string\", \"Floor\": \"1\", \"Room\": \"1\", \"Cubicle\": \"1\" } }, \"Uic\": \"string\", \"OperatingSystem\": \"\", \"Contract\": \"string\", \"Options\": [], \"ProfileId\": \"string\", \"OrderId\": \"0\", \"Status\": \"string\" }]");
		
		List<String> optionalList = new ArrayList<>();
		// This path is listed as optional while having no value in the map above.
		optionalList.add("ROOT:Data:urgency");
		
		System.out.println("Template Before:" + template);

		String updatedTemplate = Functions.replaceTemplateValues(template, fieldNameValueMap, optionalList, null, "|");
		
		System.out.println("Template:" + updatedTemplate);
	}
}
