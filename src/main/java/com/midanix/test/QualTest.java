/*
 * Logs in to an AR server and builds the active-table qualification in two ways, once by parsing a
 * text qualification against the table form and once from field ids with
 * Functions.getQualifierInfo, printing both for comparison; it then runs a list query with the
 * qualification from Functions.getActiveTableQual.
 */
package com.midanix.test;

import com.midanix.APLConstants;
import com.midanix.Functions;
import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.QualifierInfo;

public class QualTest {
	public static void main(String[] args) throws ARException {
		String tableForm = "APL:RestfulVendorForms:Table";
		String tableName = "WikiMusicSearchXML";
		
		System.out.println("Connecting");
		// The server's address comes from -Dserver, by default the one it has always had
		ARServerUser conn = new ARServerUser("Demo", null, null, System.getProperty("server", "192.168.1.106"), 21500);
		conn.login();

		String qualS = "'Status' = \"Active\" AND 'Table' = \"" + tableName + "\"";
		System.out.println("Generating QualInfo");
		QualifierInfo qual1 = conn.parseQualification(tableForm, qualS);
		System.out.println("1: " + qual1);
		
		// Field 100000001 is 'Table', field 7 is 'Status' (0 = Active)
		QualifierInfo tableQual = Functions.getQualifierInfo(APLConstants.fidTableName, tableName, 1);
		QualifierInfo statusActiveQual = Functions.getQualifierInfo(APLConstants.fidStatus, 0, 1);
		
		// Operation code 1 joins the status and table conditions, so the printed result can be set
		// against qual1 from the parser.
		QualifierInfo qual2 = new QualifierInfo(1, statusActiveQual, tableQual);
		System.out.println("2: " + qual2);
		
		System.out.println();
		System.out.println("Q1: " + tableQual);
		System.out.println("Q2: " + statusActiveQual);
		
		// The returned entries are discarded; the query only shows whether the server accepts the
		// built qualification, and any failure leaves main as an ARException.
		conn.getListEntryObjects(tableForm, Functions.getActiveTableQual(tableName), 0, 0, null, APLConstants.tableFields, false, null);
		
		System.out.println("Done");
	}

}
