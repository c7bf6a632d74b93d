/*
 * Defines the numeric field ids used to read and write AR System form entries, grouped under
 * comments by form: project, function entry, table, table field, cache and config. Beside the
 * single ids, int arrays gather the ids of most groups into one list, and statusActiveQual is a
 * QualifierInfo built once from the status id through Functions.getQualifierInfo. All members are
 * static and final and are fixed when the class loads. Most keep package access; only fidStatus,
 * fidTableName and tableFields are public.
 */
package com.midanix;

import com.bmc.arsys.api.QualifierInfo;

public class APLConstants {
	// Project fields
	static final QualifierInfo statusActiveQual = Functions.getQualifierInfo(APLConstants.fidStatus, 0, 1);
	/**
	 * Shared by the project and cache groups, since both cache arrays include it.
	 */
	static final int fidCreateDate = 3;
	/**
	 * A compile-time constant, so statusActiveQual above gets its value even though it is declared
	 * later in the class.
	 */
	public static final int fidStatus = 7;
	/**
	 * Listed in tableFields, so a read that uses that array asks for this id along with the table
	 * ids.
	 */
	static final int fidGuid = 179;
	
	// FunctionEntry Fields
	static final int fidFunctionOutput = 190000001;
	static final int fidFunctionInput1 = 190000002;
	static final int fidFunctionInput2 = 190000003;
	static final int fidFunctionInput3 = 190000004;
	static final int fidFunctionInput4 = 190000005;
	static final int fidFunctionInput5 = 190000006;
	static final int fidFunctionInput6 = 190000007;
	static final int fidFunctionFunction = 190000009;
	static final int fidFunctionInput7 = 1900000010;
	static final int fidFunctionDebug = 1900000011;
	/**
	 * Ids 1900000010 and 1900000011 have one more digit than the other function ids; this array only
	 * lists the constants and does not check their values.
	 */
	static final int[] functionFields = {fidFunctionOutput, fidFunctionInput1, fidFunctionInput2, fidFunctionInput3, fidFunctionInput4, fidFunctionInput5, fidFunctionInput6, fidFunctionFunction, fidFunctionInput7, fidFunctionDebug};
	
	// Table Fields
	static final int fidTableRequestID = 1;
	/**
	 * Public unlike the other table ids, so code outside the package can read it.
	 */
	public static final int fidTableName = 100000001;
	static final int fidTableGetMethod = 100000002;
	static final int fidTableURL = 100000003;
	static final int fidTableURLSuffix = 100000004;
	static final int fidTableRecordIndicatorElement = 100000006;
	static final int fidTableBasicUser = 100000016;
	static final int fidTableBasicPass = 100000017;
	static final int fidTableRemedyServer = 100000018;
	static final int fidTableCustomHeader = 100000019;
	static final int fidTableCacheSeconds = 100000020;
	static final int fidTableTimeout = 100000021;
	static final int fidTableGetTemplate = 100000022;
	static final int fidTableCreateMethod = 100000023;
	static final int fidTableCreateTemplate = 100000024;
	static final int fidTableSetMethod = 100000025;
	static final int fidTableSetTemplate = 100000026;
	static final int fidTableDeleteMethod = 100000027;
	static final int fidTableDeleteTemplate = 100000028;
	static final int fidTablezFunction = 100000033;
	static final int fidTableGetResponseCode = 100000035;
	static final int fidTableCreateResponseCode = 100000036;
	static final int fidTableSetResponseCode = 100000037;
	static final int fidTableDeleteResponseCode = 100000038;
	static final int fidTableCreateRequestIDElement = 100000040;
	static final int fidTableBypassSSLChecks = 100000042;
	static final int fidTableBypassProxy = 100000043;
	static final int fidTableRecordIndicatorLevel = 100000044;
	static final int fidTableSkipElementLevels = 100000045;
	/**
	 * The last table id; tableFields ends with it followed by a trailing comma, which Java allows
	 * in array initializers.
	 */
	static final int fidTableAllowAllReturnCodes = 100000048;
	/**
	 * fidTableName and fidTablezFunction are absent from this array, and fidTableRecordIndicatorLevel
	 * is out of id order, so code that reads only these ids gets no value for name and zFunction.
	 */
	public static final int[] tableFields = { fidTableRequestID, fidGuid, fidTableGetMethod, fidTableURL, fidTableURLSuffix, fidTableRecordIndicatorElement, fidTableBasicUser, fidTableBasicPass, fidTableRemedyServer, fidTableRecordIndicatorLevel, fidTableCustomHeader, fidTableCacheSeconds, fidTableTimeout, fidTableGetTemplate, fidTableCreateMethod, fidTableCreateTemplate, fidTableSetMethod, fidTableSetTemplate, fidTableDeleteMethod, fidTableDeleteTemplate, fidTableGetResponseCode, fidTableCreateResponseCode, fidTableSetResponseCode, fidTableDeleteResponseCode, fidTableCreateRequestIDElement, fidTableBypassSSLChecks, fidTableBypassProxy, fidTableSkipElementLevels, fidTableAllowAllReturnCodes, };
	
	// Table Field Fields
	static final int fidFieldName = 100000101;
	static final int fidFieldPrefix = 100000102;
	static final int fidFieldSuffix = 100000103;
	static final int fidFieldSort = 100000104;
	static final int fidFieldGetURLAppend = 100000105;
	static final int fidFieldOptional = 100000106;
	static final int fidFieldType = 100000107;
	static final int fidFieldCreateURLAppend = 100000108;
	static final int fidFieldSetURLAppend = 100000109;
	static final int fidFieldDeleteURLAppend = 100000110;
	static final int fidFieldLocalFilter = 100000111;
	static final int fidFieldAttName = 100000112;
	static final int fidFieldAttURL = 100000113;
	static final int fidFieldAttSize = 100000114;
	static final int fidFieldBypassEncoding = 100000115;
	static final int fidFieldLocalElement = 100000116;
	/**
	 * Lists every table field id declared above except fidFieldSort, with fidFieldType moved up to
	 * second place.
	 */
	static final int[] fieldFields = { fidFieldName, fidFieldType, fidFieldPrefix, fidFieldSuffix, fidFieldGetURLAppend, fidFieldOptional, fidFieldCreateURLAppend, fidFieldSetURLAppend, fidFieldDeleteURLAppend, fidFieldLocalFilter, fidFieldAttName, fidFieldAttURL, fidFieldAttSize, fidFieldBypassEncoding, fidFieldLocalElement };
	
	// Cache fields
	static final int fidCacheTableName = 100000201;
	static final int fidCacheEntryID = 100000202;
	static final int fidCacheEntryObject = 100000203;
	static final int fidCacheEntryType = 100000204;
	static final int fidCacheUser = 100000205;
	static final int fidCacheURL = 100000206;
	/**
	 * A two-id subset of cacheFields, the table name and create date, without the entry id,
	 * object, type, user and URL.
	 */
	static final int[] cacheFieldsLight = { fidCacheTableName, fidCreateDate };
	/**
	 * Holds all six cache ids plus fidCreateDate, which comes first.
	 */
	static final int[] cacheFields = { fidCreateDate, fidCacheTableName, fidCacheEntryID, fidCacheEntryObject, fidCacheEntryType, fidCacheUser, fidCacheURL };
	
	/**
	 * Config ids cover only a name and a value.
	 */
	static final int fidConfigName = 100000301;
	static final int fidConfigValue = 100000302;
	/**
	 * Both config ids, with name before value.
	 */
	static final int[] configFields = { fidConfigName, fidConfigValue };
}
