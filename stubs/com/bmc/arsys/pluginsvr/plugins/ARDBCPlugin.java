package com.bmc.arsys.pluginsvr.plugins;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.QualifierInfo;

import java.util.List;

/**
 * Stand-in for the plug-in server's base class of a plug-in that backs vendor forms: the calls the
 * plug-in server makes, with the vendor form's table name and fields.
 */
public abstract class ARDBCPlugin {
	public abstract void initialize(ARPluginContext context) throws ARException;

	public abstract List<Entry> getListEntryWithFields(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, QualifierInfo qual, int firstRetrieve, int maxRetrieve) throws ARException;

	public abstract Entry getEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, String entryId) throws ARException;

	public abstract String createEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, Entry entry) throws ARException;

	public abstract void setEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, String entryId, Entry entry) throws ARException;

	public abstract void deleteEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, String entryId) throws ARException;
}
