/*
 * Backs vendor forms with HTTP services: each call reads one table's settings from the Table and
 * Table Field forms, builds a URL and a body from the query's or entry's values, sends the
 * request, and parses the XML or JSON answer into a list of maps that toEntries turns into
 * entries. Listing goes through a cache form: the table's stale cached entries are deleted, fresh
 * ones answer the query, and otherwise the service is called and each resulting entry is cached,
 * which is what getEntry reads. Create, set and delete all run through writeEntry. initialize must
 * run first, since it sets the connection, the form names and the Config settings that every other
 * method reads.
 */
package com.midanix;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;
import com.bmc.arsys.pluginsvr.plugins.ARDBCPlugin;
import com.bmc.arsys.pluginsvr.plugins.ARPluginContext;
import com.bmc.arsys.pluginsvr.plugins.ARVendorField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.xml.parsers.SAXParserFactory;

/**
 * The plug-in that the plug-in server loads to back vendor forms with REST web services. Each
 * vendor form's table is an active entry of the Table form, and its fields' settings are the
 * active Table Field entries of that table.
 */
public class RestfulARDBCPlugin extends ARDBCPlugin {
	// Attachment bytes that replaceTemplateValues marks in a body as "byteListLocNbyteListLoc"
	public static List<byte[]> attByteList = new ArrayList<byte[]>();
	
	/**
	 * Logged in by initialize; reads the Table, Table Field and Config forms, creates GenFields
	 * entries, and is the cache server when a table names none.
	 */
	private ARServerUser conn;
	private String tableForm;
	private String fieldForm;
	private String cacheForm;
	private String configForm;
	/**
	 * Passed to Functions.getDebug, which decides whether requests and answers are logged.
	 */
	private boolean alwaysLogDetails = false;
	/**
	 * Marks field names in a body template; with the default, "|ROOT:q|" is replaced by the value
	 * of ROOT:q.
	 */
	private String templateFieldDelimiter = "|";
	/**
	 * Handed to both parsers; a JSON array ["a", "b"] comes back as "a,b".
	 */
	private String arrayDelimiter = ",";
	
	// One table's settings, read from the Table and Table Field forms
	private class Table {
		/**
		 * Starts empty so that get returns "" for every setting when no table matches the
		 * qualifier.
		 */
		Entry settings = new Entry();
		/**
		 * Kept in read order, which is the order buildURL appends URL parts.
		 */
		List<Entry> fieldSettings;
		/**
		 * Keyed by field name; a later Table Field entry with the same name replaces an earlier
		 * one.
		 */
		Map<String, APLField> aplFieldMap = new HashMap<String, APLField>();
		/**
		 * Names of fields whose Optional setting holds any non-empty value; the same rule builds
		 * localFilterList.
		 */
		List<String> optionalList = new ArrayList<String>();
		List<String> localFilterList = new ArrayList<String>();
		
		/**
		 * The table's own settings come from tableQual, but its field settings always come from
		 * tableName, so genFields can take the table by GUID and the fields by another name.
		 */
		Table(QualifierInfo tableQual, String tableName) throws ARException {
			List<Entry> tables = conn.getListEntryObjects(tableForm, tableQual, 0, 0, null, APLConstants.tableFields, false, null);
			// Where several entries match, only the first is used.
			if (!tables.isEmpty()) {
				settings = tables.get(0);
			}
			fieldSettings = conn.getListEntryObjects(fieldForm, Functions.getActiveTableQual(tableName), 0, 0, null, APLConstants.fieldFields, false, null);
			for (Entry field : fieldSettings) {
				APLField aplField = new APLField();
				aplField.setFieldName(value(field, APLConstants.fidFieldName));
				aplField.setType(value(field, APLConstants.fidFieldType));
				aplField.setAttFileName(value(field, APLConstants.fidFieldAttName));
				aplField.setAttURL(value(field, APLConstants.fidFieldAttURL));
				aplField.setAttSize(value(field, APLConstants.fidFieldAttSize));
				aplField.setBypassEncoding(value(field, APLConstants.fidFieldBypassEncoding));
				aplField.setLocalElement(value(field, APLConstants.fidFieldLocalElement));
				aplFieldMap.put(aplField.getFieldName(), aplField);
				if (!value(field, APLConstants.fidFieldOptional).isEmpty()) {
					optionalList.add(aplField.getFieldName());
				}
				if (!value(field, APLConstants.fidFieldLocalFilter).isEmpty()) {
					localFilterList.add(aplField.getFieldName());
				}
			}
		}
		
		/**
		 * An unset setting is "", which callers read as off or as the default.
		 */
		String get(int fieldID) {
			return value(settings, fieldID);
		}
	}
	
	// Connect to the AR server, find the plug-in's forms and read the Config form's settings
	@Override
	public void initialize(ARPluginContext context) throws ARException {
		// Logs in as the user the plug-in server gives, on that server.
		conn = new ARServerUser(context.getUser(), context.getPassword(), null, context.getServer(), 0);
		conn.login();
		tableForm = Functions.getFormName(context, conn, APLConstants.tableFields, "APL:RestfulVendorForms:Table");
		fieldForm = Functions.getFormName(context, conn, APLConstants.fieldFields, "APL:RestfulVendorForms:TableField");
		cacheForm = Functions.getFormName(context, conn, APLConstants.cacheFields, "APL:RestfulVendorForms:Cache");
		configForm = Functions.getFormName(context, conn, APLConstants.configFields, "APL:RestfulVendorForms:Config");
		// Only active Config entries count; unknown names are ignored and a later entry with the
		// same name overrides an earlier one.
		for (Entry config : conn.getListEntryObjects(configForm, APLConstants.statusActiveQual, 0, 0, null, APLConstants.configFields, false, null)) {
			String name = value(config, APLConstants.fidConfigName);
			String setting = value(config, APLConstants.fidConfigValue);
			if (name.equals("AlwaysLogDetails")) {
				// parseBoolean is true only for "true" in any case, so any other value turns
				// detail logging off.
				alwaysLogDetails = Boolean.parseBoolean(setting);
			} else if (name.equals("TemplateFieldDelimiter") && !setting.isEmpty()) {
				templateFieldDelimiter = setting;
			} else if (name.equals("ArrayDelimiter") && !setting.isEmpty()) {
				arrayDelimiter = setting;
			}
		}
	}
	
	// List the service's records as entries; a vendor form with the FunctionEntry fields runs a
	// function instead and lists its one entry
	@Override
	public List<Entry> getListEntryWithFields(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, QualifierInfo qual, int firstRetrieve, int maxRetrieve) throws ARException {
		// Each field compared in the qualifier becomes a name/value pair; a qualifier on field
		// 536870913 = "abc" with that field named ROOT:q gives ROOT:q → "abc".
		Map<String, Object> fieldNameValueMap = Functions.parseQual(qual, fields, context);
		List<Entry> entries = new ArrayList<Entry>();
		// A query that includes the Function field runs the function and skips the cache and the
		// service.
		for (ARVendorField field : fields) {
			if (field.getFieldId() == APLConstants.fidFunctionFunction) {
				entries.add(pluginFunctions(fieldNameValueMap, context, transId));
				return entries;
			}
		}
		// Where parseQual sets booleanResult to "false", no request is sent and the list is empty.
		if ("false".equals(fieldNameValueMap.get("booleanResult"))) {
			return entries;
		}
		boolean debug = Functions.getDebug(fieldNameValueMap, alwaysLogDetails);
		Table table = new Table(Functions.getActiveTableQual(tableName), tableName);
		String url = buildURL(table, fieldNameValueMap, APLConstants.fidFieldGetURLAppend);
		ARServerUser cacheConn = cacheServer(table, context);
		String cacheSetting = table.get(APLConstants.fidTableCacheSeconds);
		// A non-numeric CacheSeconds raises NumberFormatException.
		int cacheSeconds = cacheSetting.isEmpty() ? 0 : Integer.parseInt(cacheSetting);
		// Cutoff in seconds since the epoch: at 1,000,000 s with CacheSeconds 60 it is 999,940;
		// the purge below runs even when CacheSeconds is 0.
		int expired = (int) (System.currentTimeMillis() / 1000) - cacheSeconds;
		// Drop the table's cached entries older than CacheSeconds, then read this URL's cached entries
		QualifierInfo cacheQual = Functions.getQualifierInfo(APLConstants.fidCacheTableName, tableName, 1);
		QualifierInfo expiredQual = new QualifierInfo(1, cacheQual, Functions.getQualifierInfo(APLConstants.fidCreateDate, expired, 4));
		// Field 1 of each cache entry is its id on the cache form, which deleteEntry needs.
		for (Entry cache : cacheConn.getListEntryObjects(cacheForm, expiredQual, 0, 0, null, APLConstants.cacheFieldsLight, false, null)) {
			cacheConn.deleteEntry(cacheForm, value(cache, 1), 0);
		}
		// The lookup is by table and exact URL, so query values that change the URL get separate
		// cached entries.
		if (cacheSeconds > 0) {
			cacheQual = new QualifierInfo(1, cacheQual, Functions.getQualifierInfo(APLConstants.fidCacheURL, url, 1));
			for (Entry cache : cacheConn.getListEntryObjects(cacheForm, cacheQual, 0, 0, null, APLConstants.cacheFields, false, null)) {
				entries.add(Functions.deserializeEntryObject(context, value(cache, APLConstants.fidCacheEntryObject)));
			}
		}
		// An answer with no records caches nothing, so the next list calls the service again.
		if (entries.isEmpty()) {
			String body = Functions.replaceTemplateValues(table.get(APLConstants.fidTableGetTemplate), fieldNameValueMap, table.optionalList, table.aplFieldMap, templateFieldDelimiter);
			List<Map<String, String>> maps = callService(table, fields, url, table.get(APLConstants.fidTableGetMethod), body, APLConstants.fidTableGetResponseCode, fieldNameValueMap, context, transId, debug);
			entries = toEntries(table, maps, fields, fieldNameValueMap, context, transId, debug);
			// Every entry is cached even when CacheSeconds is 0, so getEntry can find it
			// afterwards.
			for (Entry entry : entries) {
				Entry cache = new Entry();
				cache.put(APLConstants.fidCacheTableName, new Value(tableName));
				// toEntries always gives field 1 a value, so each cache entry has an entry id.
				cache.put(APLConstants.fidCacheEntryID, new Value(value(entry, 1)));
				try {
					cache.put(APLConstants.fidCacheEntryObject, new Value(Functions.serializeEntryObject(entry)));
				} catch (IOException e) {
					throw new ARException("Unable to cache entry: " + e.getMessage());
				}
				cache.put(APLConstants.fidCacheUser, new Value(Functions.setUserName(context)));
				cache.put(APLConstants.fidCacheURL, new Value(url));
				cacheConn.createEntry(cacheForm, cache);
			}
		}
		List<Entry> filtered = new ArrayList<Entry>();
		for (Entry entry : entries) {
			// Runs over cached and fresh entries alike, after the cache step, so cached entries
			// are filtered by each query's own values.
			if (Functions.processLocalFilter(qual, fields, table.localFilterList, entry, context, false)) {
				filtered.add(entry);
			}
		}
		// Paging on the filtered list: with 2 entries, firstRetrieve 1 and maxRetrieve 1 this is
		// subList(1, 2); a maxRetrieve of 0 or less means no limit.
		int first = Math.min(firstRetrieve, filtered.size());
		return filtered.subList(first, maxRetrieve > 0 ? Math.min(first + maxRetrieve, filtered.size()) : filtered.size());
	}
	
	// The cached entry with this entry id
	@Override
	public Entry getEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, String entryId) throws ARException {
		// The table is read only to find the server that holds its cache; the service is never
		// called.
		Table table = new Table(Functions.getActiveTableQual(tableName), tableName);
		// Cache entries of this table with this entry id; none gives a null result.
		QualifierInfo qual = new QualifierInfo(1, Functions.getQualifierInfo(APLConstants.fidCacheTableName, tableName, 1), Functions.getQualifierInfo(APLConstants.fidCacheEntryID, entryId, 1));
		List<Entry> caches = cacheServer(table, context).getListEntryObjects(cacheForm, qual, 0, 0, null, APLConstants.cacheFields, false, null);
		// The newest cached copy
		return caches.isEmpty() ? null : Functions.deserializeEntryObject(context, value(caches.get(caches.size() - 1), APLConstants.fidCacheEntryObject));
	}
	
	// Create the record; returns the id found at the table's CreateRequestIDElement in the answer
	@Override
	public String createEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, Entry entry) throws ARException {
		return writeEntry(context, tableName, fields, transId, entry, APLConstants.fidFieldCreateURLAppend, APLConstants.fidTableCreateMethod, APLConstants.fidTableCreateTemplate, APLConstants.fidTableCreateResponseCode);
	}
	
	/**
	 * setEntry writes entryId into field 1 of the caller's entry, so the id reaches the URL and
	 * template under the name of the vendor field with id 1.
	 */
	@Override
	public void setEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, String entryId, Entry entry) throws ARException {
		entry.put(1, new Value(entryId));
		writeEntry(context, tableName, fields, transId, entry, APLConstants.fidFieldSetURLAppend, APLConstants.fidTableSetMethod, APLConstants.fidTableSetTemplate, APLConstants.fidTableSetResponseCode);
	}
	
	/**
	 * Only field 1 is sent, so the delete URL and template can use only the id.
	 */
	@Override
	public void deleteEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, String entryId) throws ARException {
		Entry entry = new Entry();
		entry.put(1, new Value(entryId));
		writeEntry(context, tableName, fields, transId, entry, APLConstants.fidFieldDeleteURLAppend, APLConstants.fidTableDeleteMethod, APLConstants.fidTableDeleteTemplate, APLConstants.fidTableDeleteResponseCode);
	}
	
	// Send the entry's values with the table's create, set or delete settings; returns the value at
	// the table's CreateRequestIDElement in the answer
	private String writeEntry(ARPluginContext context, String tableName, List<ARVendorField> fields, long transId, Entry entry, int appendField, int methodField, int templateField, int responseCodeField) throws ARException {
		Table table = new Table(Functions.getActiveTableQual(tableName), tableName);
		// Debug is taken from the entry's values, not from a qualifier as in listing.
		boolean debug = Functions.getDebug(fields, entry, alwaysLogDetails);
		// Turns the entry into a name/value map for buildURL and the template; attachments become
		// base64 text or attByteList markers, as the tests show.
		Map<String, Object> fieldNameValueMap = Functions.processEntry(entry, fields, table.aplFieldMap);
		String body = Functions.replaceTemplateValues(table.get(templateField), fieldNameValueMap, table.optionalList, table.aplFieldMap, templateFieldDelimiter);
		List<Map<String, String>> maps = callService(table, fields, buildURL(table, fieldNameValueMap, appendField), table.get(methodField), body, responseCodeField, fieldNameValueMap, context, transId, debug);
		// With a record the id is read from the first record (index 2); without one, index 0 makes
		// element look in the global elements and then the headers. Gives null where the element
		// is not found.
		return element(maps, maps.size() > 2 ? 2 : 0, table.get(APLConstants.fidTableCreateRequestIDElement));
	}
	
	// Run the function named by the Function value; the returned entry's Output tells the result
	public Entry pluginFunctions(Map<String, Object> values, ARPluginContext context, long transId) throws ARException {
		// Only GenFields is known; any other Function value leaves this message as the Output.
		String output = "Unknown function: " + values.get("Function");
		if ("GenFields".equals(values.get("Function"))) {
			output = genFields(values, context, transId, Functions.getDebug(values, alwaysLogDetails));
		}
		Entry entry = new Entry();
		entry.put(APLConstants.fidFunctionOutput, new Value(output));
		return entry;
	}
	
	// GenFields: call Input3 with method Input4, parse the answer with the settings of the table whose
	// GUID is Input1, and create an active Table Field entry of table Input2 for each element found
	private String genFields(Map<String, Object> values, ARPluginContext context, long transId, boolean debug) throws ARException {
		String tableName = (String) values.get("Input2");
		// Settings (record indicator, skip levels and the rest) come from the table with GUID
		// Input1; the new fields go to table Input2.
		Table table = new Table(Functions.getActiveGUIDQual((String) values.get("Input1")), tableName);
		List<Map<String, String>> maps;
		// A failed call or parse is returned as the Output text instead of raised.
		try {
			// Input3 is used as the whole URL, not through buildURL, and no body is sent.
			maps = callService(table, new ArrayList<ARVendorField>(), (String) values.get("Input3"), (String) values.get("Input4"), "", APLConstants.fidTableGetResponseCode, values, context, transId, debug);
		} catch (ARException e) {
			return e.getMessage();
		}
		// The TreeSet sorts names and drops duplicates; global names and every record's names are
		// gathered, header names are not. An answer with total and Data records gives
		// ROOT:Data:id, ROOT:Data:title, ROOT:total.
		Set<String> names = new TreeSet<String>(maps.get(0).keySet());
		for (Map<String, String> record : maps.subList(2, maps.size())) {
			names.addAll(record.keySet());
		}
		for (String name : names) {
			Entry field = new Entry();
			field.put(APLConstants.fidTableName, new Value(tableName));
			field.put(APLConstants.fidFieldName, new Value(name));
			// Status 0 makes each new field entry active.
			field.put(APLConstants.fidStatus, new Value(0));
			conn.createEntry(fieldForm, field);
		}
		return "Generated " + names.size() + " fields for " + tableName + ": " + String.join(", ", names);
	}
	
	// The table's URL, each field's URL append (prefix, value, suffix) where the field has a value,
	// and the URL suffix
	private String buildURL(Table table, Map<String, Object> values, int appendField) throws ARException {
		// Starts from the table URL; field parts follow in fieldSettings order.
		StringBuilder url = new StringBuilder(table.get(APLConstants.fidTableURL));
		for (Entry field : table.fieldSettings) {
			Object fieldValue = values.get(value(field, APLConstants.fidFieldName));
			// Only fields flagged for this operation and holding a String value are appended: URL
			// …/books, Prefix "?title=" and value Dune give …/books?title=Dune.
			if (!value(field, appendField).isEmpty() && fieldValue instanceof String) {
				url.append(value(field, APLConstants.fidFieldPrefix)).append(fieldValue).append(value(field, APLConstants.fidFieldSuffix));
			}
		}
		url.append(table.get(APLConstants.fidTableURLSuffix));
		try {
			// Functions.encodeURL builds the final text; a URL it rejects becomes an ARException.
			return Functions.encodeURL(url.toString());
		} catch (URISyntaxException | MalformedURLException e) {
			throw new ARException("Invalid URL " + url + ": " + e.getMessage());
		}
	}
	
	// Call the service and parse its answer with the table's settings. The list holds the global
	// elements, the header elements, then one map per record. An answer whose code the table does
	// not accept raises the ErrorOutput field of its entries.
	private List<Map<String, String>> callService(Table table, List<ARVendorField> fields, String url, String method, String body, int responseCodeField, Map<String, Object> values, ARPluginContext context, long transId, boolean debug) throws ARException {
		HttpResponse<byte[]> response = send(table, url, method, body, context, debug);
		// The Content-Type header may be absent, in which case null goes to getCharacterSet.
		String charset = Functions.getCharacterSet(response.headers().firstValue("Content-Type").orElse(null));
		String text = Functions.processInputStream(new ByteArrayInputStream(response.body()), charset);
		if (debug) {
			Functions.logMessage(context, 0, "Response " + response.statusCode() + ": " + text);
		}
		List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
		// Placeholder for the global elements; a parser replaces it, and it stays empty for a
		// blank answer.
		maps.add(new HashMap<String, String>());
		maps.add(Functions.generateHeaderElements(response.headers().map(), context, debug));
		String codes = table.get(responseCodeField);
		String code = String.valueOf(response.statusCode());
		// AllowAllReturnCodes set accepts any code; otherwise an empty code list accepts any 2xx
		// code, and "200, 201" accepts 201 but not 204.
		boolean accepted = !table.get(APLConstants.fidTableAllowAllReturnCodes).isEmpty() || (codes.isEmpty() ? code.startsWith("2") : Arrays.asList(codes.split("\\s*,\\s*")).contains(code));
		try {
			String indicator = table.get(APLConstants.fidTableRecordIndicatorElement);
			String level = table.get(APLConstants.fidTableRecordIndicatorLevel);
			List<Integer> skipLevels = Functions.enumSkipElementLevels(table.get(APLConstants.fidTableSkipElementLevels));
			// An answer whose first non-blank character is "<" is parsed as XML, any other
			// non-blank answer as JSON; a blank answer yields no records.
			if (text.trim().startsWith("<")) {
				XMLParser handler = new XMLParser(indicator.isEmpty() ? null : indicator, skipLevels, fields, arrayDelimiter);
				SAXParserFactory.newInstance().newSAXParser().parse(Functions.stringToIS(text, charset), handler);
				maps.set(0, handler.getGlobalElementMap(arrayDelimiter));
				maps.addAll(handler.getRecordElementList());
			} else if (!text.trim().isEmpty()) {
				// An unset RecordIndicatorLevel goes to the parser as -1.
				JSONParser parser = new JSONParser(fields, indicator.isEmpty() ? null : indicator, level.isEmpty() ? -1 : Integer.parseInt(level), skipLevels);
				parser.parse(text, arrayDelimiter);
				maps.set(0, parser.getGlobalElementMap());
				maps.addAll(parser.getRecordElementList());
			}
		} catch (Exception e) {
			// A parse failure is raised only for an accepted code; a refused answer such as "bad
			// title" still reports its raw text.
			if (accepted) {
				throw new ARException("Unable to parse the answer of " + url + ": " + e.getMessage());
			}
		}
		if (!accepted) {
			// Put among the headers so element finds ErrorOutput for every record that lacks one
			// of its own.
			maps.get(1).put("ErrorOutput", code + ": " + text);
			// Adds an empty record so toEntries builds at least one entry to carry ErrorOutput.
			if (maps.size() == 2) {
				maps.add(new HashMap<String, String>());
			}
			throw new ARException(Functions.getErrorString(fields, toEntries(table, maps, fields, values, context, transId, debug)));
		}
		return maps;
	}
	
	// Send a request with the table's settings; the body's attByteList markers go as raw bytes
	private HttpResponse<byte[]> send(Table table, String url, String method, String body, ARPluginContext context, boolean debug) throws ARException {
		if (debug) {
			Functions.logMessage(context, 0, method + " " + url + " " + body);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Each "byteListLoc<n>byteListLoc" in the body is replaced by attByteList entry n,
			// written as raw bytes; the text around the markers is written as UTF-8.
			Matcher marker = Pattern.compile("byteListLoc(\\d+)byteListLoc").matcher(body);
			int start = 0;
			while (marker.find()) {
				bytes.write(body.substring(start, marker.start()).getBytes(StandardCharsets.UTF_8));
				bytes.write(attByteList.get(Integer.parseInt(marker.group(1))));
				start = marker.end();
			}
			bytes.write(body.substring(start).getBytes(StandardCharsets.UTF_8));
			// HTTP/1.1; a non-empty BypassProxy setting means no proxy, otherwise the JVM's
			// default selector.
			HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
					.proxy(table.get(APLConstants.fidTableBypassProxy).isEmpty() ? ProxySelector.getDefault() : HttpClient.Builder.NO_PROXY);
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
					.method(method, bytes.size() == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray()));
			if (!table.get(APLConstants.fidTableBypassSSLChecks).isEmpty()) {
				client.sslContext(trustAll());
			}
			// Timeout is in seconds and limits both the connect and the whole request; a
			// non-numeric value raises NumberFormatException, an IllegalArgumentException caught
			// below.
			if (!table.get(APLConstants.fidTableTimeout).isEmpty()) {
				Duration timeout = Duration.ofSeconds(Long.parseLong(table.get(APLConstants.fidTableTimeout)));
				client.connectTimeout(timeout);
				request.timeout(timeout);
			}
			if (!table.get(APLConstants.fidTableBasicUser).isEmpty()) {
				// The header carries base64 of "user:password"; u and p give "Basic dTpw".
				request.header("Authorization", "Basic " + Functions.base64EncodeString(table.get(APLConstants.fidTableBasicUser) + ":" + table.get(APLConstants.fidTableBasicPass)));
			}
			// One "Name: value" header a line
			for (String header : table.get(APLConstants.fidTableCustomHeader).split("\r?\n")) {
				// Lines without a colon are skipped; the name ends at the first colon, so "Accept:
				// a:b" sends the value "a:b".
				if (header.contains(":")) {
					request.header(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
				}
			}
			// Returns any status code; callService decides whether it is accepted.
			return client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException | InterruptedException | GeneralSecurityException | IllegalArgumentException e) {
			throw new ARException("Unable to call " + url + ": " + e);
		}
	}
	
	// Trust every certificate and host name, for a table that bypasses SSL checks
	private static SSLContext trustAll() throws GeneralSecurityException {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return ssl;
	}
	
	// One entry per record: each vendor field from the record, else the global elements, else the
	// headers; a local element from the query's values; attachments from AttName, AttURL and
	// AttSize; the Request ID generated where no field gives it
	private List<Entry> toEntries(Table table, List<Map<String, String>> maps, List<ARVendorField> fields, Map<String, Object> values, ARPluginContext context, long transId, boolean debug) throws ARException {
		List<Entry> entries = new ArrayList<Entry>();
		// Records start at index 2, after the global elements and the headers.
		for (int i = 2; i < maps.size(); i++) {
			Entry entry = new Entry();
			for (ARVendorField field : fields) {
				// A vendor field with no Table Field entry falls back to a new APLField's
				// defaults.
				APLField aplField = table.aplFieldMap.getOrDefault(field.getName(), new APLField());
				// A local element takes its value from the query's values, not from the answer.
				String value = aplField.isLocalElement() ? (String) values.get(field.getName()) : element(maps, i, field.getName());
				if (aplField.getType().equals("Attachment")) {
					// AttName, AttURL and AttSize hold element names whose values are read from
					// the record, as for any field.
					String name = element(maps, i, aplField.getAttFileName());
					String url = element(maps, i, aplField.getAttURL());
					String size = element(maps, i, aplField.getAttSize());
					// Where a URL element is found, the attachment's bytes are fetched with one
					// GET per record.
					byte[] content = url == null ? null : send(table, url, "GET", "", context, debug).body();
					if (name != null) {
						// No file name, no attachment; the size is AttSize's value, else the
						// fetched length, else 0.
						entry.put(field.getFieldId(), new Value(new AttachmentValue(name, size != null ? Long.parseLong(size) : content != null ? content.length : 0, content)));
					}
				} else if (value != null) {
					// An Integer field's text is parsed to int; every other type is stored as
					// text.
					entry.put(field.getFieldId(), aplField.getType().equals("Integer") ? new Value(Integer.parseInt(value)) : new Value(value));
				}
			}
			if (!entry.containsKey(1)) {
				// A record with no value for field 1 gets a generated id; with transId 12345 the
				// record at index 4 (the third) gets generateEntryID(3, 12345), which the tests
				// show as "123450000000003".
				entry.put(1, new Value(Functions.generateEntryID(i - 1, transId)));
			}
			entries.add(entry);
		}
		return entries;
	}
	
	// An element's value in record i, else in the global elements, else in the headers
	private static String element(List<Map<String, String>> maps, int i, String name) {
		// When i is 0 or 1 the same map is checked twice, which does not change the result.
		for (Map<String, String> map : Arrays.asList(maps.get(i), maps.get(0), maps.get(1))) {
			if (map != null && map.containsKey(name)) {
				return map.get(name);
			}
		}
		return null;
	}
	
	// The AR server that holds a table's cache: the table's Remedy server, else the plug-in's own
	private ARServerUser cacheServer(Table table, ARPluginContext context) throws ARException {
		// The table's RemedyServer setting; empty means the plug-in's own connection.
		String server = table.get(APLConstants.fidTableRemedyServer);
		if (server.isEmpty()) {
			return conn;
		}
		// Each call with a RemedyServer makes a new login with the plug-in server's user.
		ARServerUser cacheConn = new ARServerUser(context.getUser(), context.getPassword(), null, server, 0);
		cacheConn.login();
		return cacheConn;
	}
	
	// A field's value as text, "" where the entry has none
	private static String value(Entry entry, int fieldID) {
		// Callers treat "" as an unset setting.
		Value v = entry.get(fieldID);
		return v == null ? "" : v.toString();
	}
}
