package com.midanix.test;

import com.midanix.Functions;
import com.midanix.RestfulARDBCPlugin;
import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;
import com.bmc.arsys.pluginsvr.plugins.ARPluginContext;
import com.bmc.arsys.pluginsvr.plugins.ARVendorField;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual driver that plays the plug-in server for one REST table: it stores the table as an
 * administrator would, generates its fields with GenFields, then lists, gets, creates, modifies and
 * deletes the service's records through the plugin and prints each result. Arguments: the service
 * URL and, optionally, the record indicator element.
 */
public class TableTest {
	public static void main(String[] args) throws ARException {
		// The service URL is required; a second argument sets the record indicator.
		String url = args[0];
		String tableName = "TableTest";
		
		ARServerUser conn = new ARServerUser("Demo", null, null, "localhost", 0);
		conn.login();
		// Table form: 7 Status (0 = Active), 179 GUID, 100000001 Table, 100000002 GetMethod,
		// 100000003 URL, 100000006 RecordIndicatorElement, 100000019 CustomHeader,
		// 100000023 CreateMethod, 100000025 SetMethod, 100000027 DeleteMethod,
		// 100000036 CreateResponseCode, 100000040 CreateRequestIDElement
		Entry table = new Entry();
		table.put(7, new Value(0));
		// GUID and Table both take the table name, so GenFields can pass it as Input1 and Input2.
		String[][] settings = { { "179", tableName }, { "100000001", tableName }, { "100000002", "GET" }, { "100000003", url }, { "100000006", args.length > 1 ? args[1] : "ROOT" },
				{ "100000019", "Content-Type: application/json" }, { "100000023", "POST" }, { "100000025", "PUT" }, { "100000027", "DELETE" }, { "100000036", "201" }, { "100000040", "ROOT:id" } };
		for (String[] setting : settings) {
			table.put(Integer.valueOf(setting[0]), new Value(setting[1]));
		}
		String tableID = conn.createEntry("APL:RestfulVendorForms:Table", table);
		
		RestfulARDBCPlugin plugin = new RestfulARDBCPlugin();
		ARPluginContext context = new ARPluginContext("Demo", null, "localhost");
		// Initialized after the table is stored, though each call reads the table afresh.
		plugin.initialize(context);
		
		// GenFields through a list query on a vendor form with the function fields: Output
		// 190000001, Input1 to Input4 190000002 to 190000005, Function 190000009
		List<ARVendorField> functionFields = new ArrayList<>();
		functionFields.add(new ARVendorField("Function", 190000009, 4, null));
		QualifierInfo qual = Functions.getQualifierInfo(190000009, "GenFields", 1);
		String[] inputs = { tableName, tableName, url, "GET" };
		for (int i = 0; i < inputs.length; i++) {
			functionFields.add(new ARVendorField("Input" + (i + 1), 190000002 + i, 4, null));
			qual = new QualifierInfo(1, qual, Functions.getQualifierInfo(190000002 + i, inputs[i], 1));
		}
		// The table name does not matter here, as the function runs before any table lookup.
		System.out.println("GenFields: " + plugin.getListEntryWithFields(context, "Functions", functionFields, 0L, qual, 0, 0).get(0).get(190000001));
		
		// The vendor form: a field for each generated Table Field entry (100000101 Name), the one
		// ending in ":id" as Request ID, and ErrorOutput. The administrator sends the id as "/id"
		// on modify and delete (100000102 Prefix, 100000109 SetURLAppend, 100000110
		// DeleteURLAppend), filters the first other field locally (100000111 LocalFilter) and
		// writes the create and modify templates (100000024, 100000026).
		List<ARVendorField> fields = new ArrayList<>();
		ARVendorField filterField = null;
		StringBuilder template = new StringBuilder();
		for (Entry field : conn.getListEntryObjects("APL:RestfulVendorForms:TableField", Functions.getActiveTableQual(tableName), 0, 0, null, new int[] { 100000101 }, false, null)) {
			String name = field.get(100000101).toString();
			Entry change = new Entry();
			// The id element becomes the Request ID field 1.
			if (name.endsWith(":id")) {
				fields.add(new ARVendorField(name, 1, 4, null));
				change.put(100000102, new Value("/"));
				change.put(100000109, new Value("1"));
				change.put(100000110, new Value("1"));
			} else {
				// Other fields get ids from 536870913 up; "ROOT:title" adds "title":
				// "|ROOT:title|" to the template.
				fields.add(new ARVendorField(name, 536870913 + fields.size(), 4, null));
				template.append(template.length() == 0 ? "{" : ", ").append("\"" + name.substring(name.lastIndexOf(':') + 1) + "\": \"|" + name + "|\"");
				if (filterField == null) {
					filterField = fields.get(fields.size() - 1);
					change.put(100000111, new Value("1"));
				}
			}
			conn.setEntry("APL:RestfulVendorForms:TableField", field.get(1).toString(), change);
		}
		// Added last, so the create below can leave it out with subList.
		fields.add(new ARVendorField("ErrorOutput", 536870913 + fields.size(), 4, null));
		table = new Entry();
		table.put(100000024, new Value(template + "}"));
		table.put(100000026, new Value(template + "}"));
		conn.setEntry("APL:RestfulVendorForms:Table", tableID, table);
		
		List<Entry> entries = plugin.getListEntryWithFields(context, tableName, fields, 1L, null, 0, 0);
		System.out.println("All entries: " + entries);
		// Needs at least one record from the service.
		String filterValue = entries.get(0).get(filterField.getFieldId()).toString();
		qual = Functions.getQualifierInfo(filterField.getFieldId(), filterValue, 1);
		System.out.println("Entries where " + filterField.getName() + " = " + filterValue + ": " + plugin.getListEntryWithFields(context, tableName, fields, 2L, qual, 0, 0));
		// Served from the cache the first list wrote.
		System.out.println("Entry " + entries.get(0).get(1) + ": " + plugin.getEntry(context, tableName, fields, 3L, entries.get(0).get(1).toString()));
		
		try {
			Entry entry = new Entry();
			for (ARVendorField field : fields.subList(0, fields.size() - 1)) {
				entry.put(field.getFieldId(), new Value("TableTest " + field.getName()));
			}
			String entryID = plugin.createEntry(context, tableName, fields, 4L, entry);
			System.out.println("Created: " + entryID);
			entry.put(filterField.getFieldId(), new Value("Modified"));
			// setEntry overwrites field 1 with entryID.
			plugin.setEntry(context, tableName, fields, 5L, entryID, entry);
			qual = Functions.getQualifierInfo(filterField.getFieldId(), "Modified", 1);
			System.out.println("Modified: " + plugin.getListEntryWithFields(context, tableName, fields, 6L, qual, 0, 0));
			plugin.deleteEntry(context, tableName, fields, 7L, entryID);
			System.out.println("Deleted: " + entryID);
		} catch (ARException e) {
			System.out.println("The service refused the change: " + e.getMessage());
		}
	}
}
