/*
 * Runs the plugin's GenFields function outside a plugin server: it builds a map of named inputs,
 * initializes a new plugin with a hand-made context, lets pluginFunctions turn the inputs into an
 * Entry, and prints each field id with its value.
 */
package com.midanix.test;

import com.midanix.RestfulARDBCPlugin;
import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import com.bmc.arsys.pluginsvr.plugins.ARPluginContext;

import java.util.HashMap;
import java.util.Map;

public class GenFieldsTest {
	
	public static void main(String[] args) throws ARException {
		Map<String, Object> fieldNameValueMap = new HashMap<String, Object>();
		fieldNameValueMap.put("Function", "GenFields");
		fieldNameValueMap.put("Input1", "AGGAA5V0H6VHKAOOHEODON1FWR7OKF");
		fieldNameValueMap.put("Input2", "Jira");
		fieldNameValueMap.put("Input3", "https://tracker.example/rest/api/latest/issue/RP-12");
		fieldNameValueMap.put("Input4", "GET");
		
		RestfulARDBCPlugin plugin = new RestfulARDBCPlugin();
		// The same context object is passed first to initialize and then to pluginFunctions.
		ARPluginContext context = new ARPluginContext("APL", "1234", null);
		
		plugin.initialize(context);
		
		Entry entry = plugin.pluginFunctions(fieldNameValueMap, context, 0L);
		for(Map.Entry<Integer, Value> key : entry.entrySet()) {
			System.out.println(key.getKey() + ": " + key.getValue());
		}
	}
}
