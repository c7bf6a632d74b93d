package com.midanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ArithmeticOrRelationalOperand;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.RelationalOperationInfo;
import com.bmc.arsys.api.Value;
import com.bmc.arsys.pluginsvr.plugins.ARPluginContext;
import com.bmc.arsys.pluginsvr.plugins.ARVendorField;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestfulARDBCPluginTest {
	private static final String TABLE = "APL:RestfulVendorForms:Table";
	private static final String FIELD = "APL:RestfulVendorForms:TableField";
	/**
	 * Started once for the class and shared by every test.
	 */
	private static HttpServer server;
	/**
	 * Base URL including the port the system picked.
	 */
	private static String url;
	// What the service answers, and what it was last sent
	private static int answerCode;
	private static String answer;
	/**
	 * Requests received since setUp; the cache test uses it to prove the second list never reached
	 * the service.
	 */
	private static int calls;
	/**
	 * Method and request URI, such as "GET /books?title=Dune".
	 */
	private static String lastRequest;
	private static byte[] lastBody;
	/**
	 * The Authorization header of the last request, or null when it had none.
	 */
	private static String lastAuthorization;

	/**
	 * Stores Table, Table Field and Config entries and reads back the fields GenFields created.
	 */
	private final ARServerUser conn = new ARServerUser("Demo", null, null, "localhost", 0);
	private final ARPluginContext context = new ARPluginContext("Demo", "", null);
	/**
	 * JUnit 4 makes a new test instance per test method, so each test gets its own plug-in.
	 */
	private final RestfulARDBCPlugin plugin = new RestfulARDBCPlugin();

	@BeforeClass
	public static void startService() throws IOException {
		// Port 0 lets the system choose a free port, read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			calls++;
			lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			lastBody = exchange.getRequestBody().readAllBytes();
			lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// Chosen by the answer's first character; XML answers carry no charset.
			exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/xml" : "application/json; charset=UTF-8");
			// The length is the byte count, not the character count, so non-ASCII answers are sent
			// whole.
			exchange.sendResponseHeaders(answerCode, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopService() {
		server.stop(0);
	}

	@Before
	public void setUp() throws ARException {
		// Defaults: 200 with an empty JSON array, so a test that sets nothing gets no records.
		answerCode = 200;
		answer = "[]";
		calls = 0;
		// Reads the Config form again, so a test's Config entries take effect.
		plugin.initialize(context);
	}

	// Stores an active entry on one of the plug-in's forms from field id, value pairs
	private String store(String form, Object... idValues) throws ARException {
		Entry entry = new Entry();
		// Status 0 makes the entry active, as the plug-in reads only active entries.
		entry.put(APLConstants.fidStatus, new Value(0));
		for (int i = 0; i < idValues.length; i += 2) {
			// Arguments alternate field id and value; each value is stored as text.
			entry.put((Integer) idValues[i], new Value(String.valueOf(idValues[i + 1])));
		}
		return conn.createEntry(form, entry);
	}

	private static List<ARVendorField> fields(String... names) {
		List<ARVendorField> fields = new ArrayList<ARVendorField>();
		for (int i = 0; i < names.length; i++) {
			// The first name gets field id 1 (the Request ID), the others 536870913 onward:
			// fields("ROOT:id", "ROOT:q") gives ROOT:q the id 536870913.
			fields.add(new ARVendorField(names[i], i == 0 ? 1 : 536870912 + i, 4, null));
		}
		return fields;
	}

	private static QualifierInfo and(QualifierInfo left, QualifierInfo right) {
		// Operation 1 joins two qualifiers, as the plug-in does when it combines cache qualifiers.
		return new QualifierInfo(1, left, right);
	}

	@Test
	public void genFieldsRunsThroughAListOnTheFunctionFields() throws ARException {
		// Table Gen is found by its GUID G1 and reads records at ROOT:Data.
		store(TABLE, APLConstants.fidGuid, "G1", APLConstants.fidTableName, "Gen", APLConstants.fidTableRecordIndicatorElement, "ROOT:Data");
		answer = "{\"total\": 1, \"Data\": [{\"id\": 7, \"title\": \"a\"}]}";
		List<ARVendorField> functionFields = new ArrayList<ARVendorField>();
		// Names follow the order of APLConstants.functionFields, so each vendor field gets the
		// matching id.
		String[] names = { "Output", "Input1", "Input2", "Input3", "Input4", "Input5", "Input6", "Function", "Input7", "Debug" };
		for (int i = 0; i < names.length; i++) {
			functionFields.add(new ARVendorField(names[i], APLConstants.functionFields[i], 4, null));
		}
		QualifierInfo qual = and(and(Functions.getQualifierInfo(APLConstants.fidFunctionFunction, "GenFields", 1), Functions.getQualifierInfo(APLConstants.fidFunctionInput1, "G1", 1)),
				and(Functions.getQualifierInfo(APLConstants.fidFunctionInput2, "Gen", 1), and(Functions.getQualifierInfo(APLConstants.fidFunctionInput3, url + "/items", 1), Functions.getQualifierInfo(APLConstants.fidFunctionInput4, "GET", 1))));
		List<Entry> result = plugin.getListEntryWithFields(context, "Functions", functionFields, 1L, qual, 0, 0);
		// GenFields sends Input4's method to Input3's URL as given.
		assertEquals("GET /items", lastRequest);
		// Record and global names, sorted; the response headers are left out.
		assertEquals("Generated 3 fields for Gen: ROOT:Data:id, ROOT:Data:title, ROOT:total", result.get(0).get(APLConstants.fidFunctionOutput).toString());
		List<String> generated = new ArrayList<String>();
		for (Entry field : conn.getListEntryObjects(FIELD, Functions.getActiveTableQual("Gen"), 0, 0, null, APLConstants.fieldFields, false, null)) {
			generated.add(field.get(APLConstants.fidFieldName).toString());
		}
		assertEquals(Arrays.asList("ROOT:Data:id", "ROOT:Data:title", "ROOT:total"), generated);

		// A call that fails comes back in Output instead of being raised.
		qual = and(Functions.getQualifierInfo(APLConstants.fidFunctionFunction, "GenFields", 1), and(Functions.getQualifierInfo(APLConstants.fidFunctionInput3, "http://127.0.0.1:1/none", 1), Functions.getQualifierInfo(APLConstants.fidFunctionInput4, "GET", 1)));
		String output = plugin.getListEntryWithFields(context, "Functions", functionFields, 1L, qual, 0, 0).get(0).get(APLConstants.fidFunctionOutput).toString();
		assertTrue(output, output.startsWith("Unable to call http://127.0.0.1:1/none"));
		qual = Functions.getQualifierInfo(APLConstants.fidFunctionFunction, "Other", 1);
		assertEquals("Unknown function: Other", plugin.getListEntryWithFields(context, "Functions", functionFields, 1L, qual, 0, 0).get(0).get(APLConstants.fidFunctionOutput).toString());
	}

	@Test
	public void configTemplateDelimiterFillsTheRequestBody() throws ARException {
		// Switches the template delimiter to "#" for this test only.
		String config = store("APL:RestfulVendorForms:Config", APLConstants.fidConfigName, "TemplateFieldDelimiter", APLConstants.fidConfigValue, "#");
		try {
			// Initialized again so the plug-in reads the new Config entry.
			plugin.initialize(context);
			store(TABLE, APLConstants.fidTableName, "Conf", APLConstants.fidTableURL, url + "/search", APLConstants.fidTableGetMethod, "POST", APLConstants.fidTableGetTemplate, "{\"q\": \"#ROOT:q#\", \"p\": \"|ROOT:q|\"}");
			plugin.getListEntryWithFields(context, "Conf", fields("ROOT:id", "ROOT:q"), 1L, Functions.getQualifierInfo(536870913, "abc", 1), 0, 0);
			assertEquals("POST /search", lastRequest);
			// Only #ROOT:q# is filled; the |…| text stays as written.
			assertEquals("{\"q\": \"abc\", \"p\": \"|ROOT:q|\"}", new String(lastBody, StandardCharsets.UTF_8));
		} finally {
			// Removed so later tests' initialize goes back to the "|" delimiter.
			conn.deleteEntry("APL:RestfulVendorForms:Config", config, 0);
		}
	}

	@Test
	public void listMakesEntriesFromJsonRecordsGlobalsAndHeaders() throws ARException {
		// Records sit at ROOT:items, only 200 is accepted, and Basic authentication uses u and p.
		store(TABLE, APLConstants.fidTableName, "Books", APLConstants.fidTableURL, url + "/books", APLConstants.fidTableGetMethod, "GET", APLConstants.fidTableRecordIndicatorElement, "ROOT:items",
				APLConstants.fidTableGetResponseCode, "200", APLConstants.fidTableBasicUser, "u", APLConstants.fidTableBasicPass, "p");
		// The title is appended to the URL after "?title=" on list.
		store(FIELD, APLConstants.fidTableName, "Books", APLConstants.fidFieldName, "ROOT:items:title", APLConstants.fidFieldGetURLAppend, "1", APLConstants.fidFieldPrefix, "?title=");
		// Author is checked against the query on the plug-in's side; Search takes its value from
		// the query.
		store(FIELD, APLConstants.fidTableName, "Books", APLConstants.fidFieldName, "ROOT:items:author", APLConstants.fidFieldLocalFilter, "1");
		store(FIELD, APLConstants.fidTableName, "Books", APLConstants.fidFieldName, "Search", APLConstants.fidFieldLocalElement, "1");
		answer = "{\"count\": 3, \"items\": [{\"id\": \"b1\", \"title\": \"Dune\", \"author\": \"Herbert\", \"tags\": [\"a\", \"b\"]},"
				+ " {\"id\": \"b2\", \"title\": \"Dune\", \"author\": \"Other\"}, {\"title\": \"Dune\", \"author\": \"Herbert\", \"tags\": [\"c\"]}]}";
		// Ids: id 1, title 536870913, author 536870914, tags 536870915, count 536870916, the
		// header 536870917, Search 536870918, tags:2 536870919.
		List<ARVendorField> fields = fields("ROOT:items:id", "ROOT:items:title", "ROOT:items:author", "ROOT:items:tags", "ROOT:count", "Header:content-type", "Search", "ROOT:items:tags:2");
		QualifierInfo qual = and(Functions.getQualifierInfo(536870918, "dune books", 1), and(Functions.getQualifierInfo(536870913, "Dune", 1), Functions.getQualifierInfo(536870914, "Herbert", 1)));
		List<Entry> entries = plugin.getListEntryWithFields(context, "Books", fields, 12345L, qual, 0, 0);
		// Only the title is appended; author and Search stay out of the URL.
		assertEquals("GET /books?title=Dune", lastRequest);
		// dTpw is base64 of "u:p".
		assertEquals("Basic dTpw", lastAuthorization);
		// The local filter drops b2, whose author is Other.
		assertEquals(2, entries.size());
		assertEquals("b1", entries.get(0).get(1).toString());
		// The third record has no id, so it gets an id generated from transId 12345 and its index
		// 3.
		assertEquals("123450000000003", entries.get(1).get(1).toString());
		assertEquals("a,b", entries.get(0).get(536870915).toString());
		assertEquals("c", entries.get(1).get(536870915).toString());
		// The third record has no count, so the global element fills it; the header field is
		// filled the same way.
		assertEquals("3", entries.get(1).get(536870916).toString());
		assertEquals("application/json; charset=UTF-8", entries.get(1).get(536870917).toString());
		assertEquals("dune books", entries.get(1).get(536870918).toString());
		// An index past the end of the array gives the field no value
		assertEquals(null, entries.get(0).get(536870919));
		// firstRetrieve 1 and maxRetrieve 1 keep only the second filtered entry.
		entries = plugin.getListEntryWithFields(context, "Books", fields, 12345L, qual, 1, 1);
		assertEquals(Arrays.asList("123450000000003"), Arrays.asList(entries.get(0).get(1).toString()));
		// What the local filter cannot check passes: a NOT on a field it does not filter, and a
		// local filter field compared with another field
		assertEquals(3, plugin.getListEntryWithFields(context, "Books", fields, 1L, new QualifierInfo(3, Functions.getQualifierInfo(1, "b2", 1), null), 0, 0).size());
		qual = new QualifierInfo(new RelationalOperationInfo(1, new ArithmeticOrRelationalOperand(536870913), new ArithmeticOrRelationalOperand(536870914)));
		assertEquals(3, plugin.getListEntryWithFields(context, "Books", fields, 1L, qual, 0, 0).size());
	}

	@Test
	public void listMakesEntriesFromXmlRecords() throws ARException {
		// Records are the book elements inside books.
		store(TABLE, APLConstants.fidTableName, "XmlBooks", APLConstants.fidTableURL, url + "/books.xml", APLConstants.fidTableGetMethod, "GET", APLConstants.fidTableRecordIndicatorElement, "books:book");
		answer = "<books total=\"2\"><book id=\"1\"><title>A</title><tag>x</tag><tag>y</tag></book><book id=\"2\"><title>B</title><tag>z</tag></book></books>";
		List<Entry> entries = plugin.getListEntryWithFields(context, "XmlBooks", fields("books:book:id", "books:book:title", "books:book:tag", "books:total"), 1L, null, 0, 0);
		assertEquals(2, entries.size());
		// Attributes and child elements become fields; repeated tag elements are joined as "x,y"
		// and the root's total fills every record.
		assertEquals("[1, A, x,y, 2]", entries.get(0).values().toString());
		assertEquals("[2, B, z, 2]", entries.get(1).values().toString());
	}

	@Test
	public void listWithinCacheSecondsIsServedFromTheCacheAndGetEntryReadsIt() throws ARException {
		// Entries stay valid for 60 seconds.
		store(TABLE, APLConstants.fidTableName, "Cached", APLConstants.fidTableURL, url + "/cached", APLConstants.fidTableGetMethod, "GET", APLConstants.fidTableCacheSeconds, "60");
		answer = "[{\"id\": \"c1\", \"title\": \"One\"}, {\"id\": \"c2\", \"title\": \"Two\"}]";
		List<ARVendorField> fields = fields("ROOT:id", "ROOT:title");
		List<Entry> first = plugin.getListEntryWithFields(context, "Cached", fields, 1L, null, 0, 0);
		// An empty answer would give no entries, so an equal second result can only come from the
		// cache.
		answer = "[]";
		assertEquals(first.toString(), plugin.getListEntryWithFields(context, "Cached", fields, 1L, null, 0, 0).toString());
		assertEquals(1, calls);
		// getEntry finds c2 in the cache by its id.
		assertEquals("Two", plugin.getEntry(context, "Cached", fields, 1L, "c2").get(536870913).toString());
	}

	@Test
	public void answersWithACodeTheTableDoesNotAcceptRaiseTheirErrorOutput() throws ARException {
		// List accepts only 200 and create only 201.
		store(TABLE, APLConstants.fidTableName, "Strict", APLConstants.fidTableURL, url + "/strict", APLConstants.fidTableGetMethod, "GET", APLConstants.fidTableGetResponseCode, "200",
				APLConstants.fidTableCreateMethod, "POST", APLConstants.fidTableCreateResponseCode, "201");
		List<ARVendorField> fields = fields("ROOT:id", "ErrorOutput");
		answerCode = 500;
		answer = "{\"message\": \"boom\"}";
		try {
			plugin.getListEntryWithFields(context, "Strict", fields, 1L, null, 0, 0);
			fail();
		} catch (ARException e) {
			// The exception text is the ErrorOutput value, code then raw answer.
			assertEquals("500: {\"message\": \"boom\"}", e.getMessage());
		}
		answerCode = 400;
		answer = "bad title";
		try {
			// The answer is not JSON; the parse error is ignored because the code is refused.
			plugin.createEntry(context, "Strict", fields, 1L, new Entry());
			fail();
		} catch (ARException e) {
			assertEquals("400: bad title", e.getMessage());
		}
	}

	@Test
	public void createSetAndDeleteSendTheEntryWithTheTableSettings() throws ARException {
		store(TABLE, APLConstants.fidTableName, "Orders", APLConstants.fidTableURL, url + "/orders", APLConstants.fidTableCreateRequestIDElement, "ROOT:id",
				APLConstants.fidTableCreateMethod, "POST", APLConstants.fidTableCreateTemplate, "{\n\"note\": \"|ROOT:note|\",\n\"title\": \"|ROOT:title|\"\n}", APLConstants.fidTableCreateResponseCode, "201",
				APLConstants.fidTableSetMethod, "PUT", APLConstants.fidTableSetTemplate, "{\"title\": \"|ROOT:title|\", \"a\": \"|ROOT:a|\", \"b\": \"|ROOT:b|\"}", APLConstants.fidTableDeleteMethod, "DELETE");
		// An optional field with no value drops its line from the template.
		store(FIELD, APLConstants.fidTableName, "Orders", APLConstants.fidFieldName, "ROOT:note", APLConstants.fidFieldOptional, "1");
		// The id is appended as "/42" on set and delete.
		store(FIELD, APLConstants.fidTableName, "Orders", APLConstants.fidFieldName, "ROOT:id", APLConstants.fidFieldPrefix, "/",
				APLConstants.fidFieldSetURLAppend, "1", APLConstants.fidFieldDeleteURLAppend, "1");
		List<ARVendorField> fields = fields("ROOT:id", "ROOT:title", "ROOT:note");
		Entry entry = new Entry();
		// The quotes must come out escaped in the JSON body.
		entry.put(536870913, new Value("A \"quoted\" title"));
		answerCode = 201;
		answer = "{\"id\": 42, \"title\": \"A\"}";
		// The id is read at ROOT:id in the 201 answer.
		assertEquals("42", plugin.createEntry(context, "Orders", fields, 1L, entry));
		assertEquals("POST /orders", lastRequest);
		// The note line is gone and the quotes are escaped.
		assertEquals("{\n\"title\": \"A \\\"quoted\\\" title\"\n}", new String(lastBody, StandardCharsets.UTF_8));
		answerCode = 200;
		entry.put(536870913, new Value("B"));
		// setEntry puts "42" into field 1, which becomes the URL part.
		plugin.setEntry(context, "Orders", fields, 1L, "42", entry);
		assertEquals("PUT /orders/42", lastRequest);
		// a and b are not vendor fields and not optional, so each is filled with "".
		assertEquals("{\"title\": \"B\", \"a\": \"\", \"b\": \"\"}", new String(lastBody, StandardCharsets.UTF_8));
		plugin.deleteEntry(context, "Orders", fields, 1L, "42");
		assertEquals("DELETE /orders/42", lastRequest);
	}

	@Test
	public void attachmentsAreSentAsBase64OrWithBypassEncodingAsRawBytes() throws ARException, IOException {
		// Att:name and Att:size take the attachment's file name and size.
		String template = "{\"file\": \"|Att|\", \"name\": \"|Att:name|\", \"size\": \"|Att:size|\"}";
		Entry entry = new Entry();
		// The stored name holds a Windows path; the body shows only its last part.
		entry.put(536870913, new Value(new AttachmentValue("C:\\docs\\a.bin", 3, new byte[] { 1, 2, 3 })));
		for (String table : new String[] { "Encoded", "Raw" }) {
			store(TABLE, APLConstants.fidTableName, table, APLConstants.fidTableURL, url + "/files", APLConstants.fidTableCreateMethod, "POST", APLConstants.fidTableCreateTemplate, template);
		}
		// Only the Raw table bypasses encoding for Att.
		store(FIELD, APLConstants.fidTableName, "Raw", APLConstants.fidFieldName, "Att", APLConstants.fidFieldBypassEncoding, "1");
		plugin.createEntry(context, "Encoded", fields("ROOT:id", "Att"), 1L, entry);
		// AQID is base64 of the bytes 1, 2, 3.
		assertEquals("{\"file\": \"AQID\", \"name\": \"a.bin\", \"size\": \"3\"}", new String(lastBody, StandardCharsets.UTF_8));
		plugin.createEntry(context, "Raw", fields("ROOT:id", "Att"), 1L, entry);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write("{\"file\": \"".getBytes(StandardCharsets.UTF_8));
		expected.write(new byte[] { 1, 2, 3 });
		expected.write("\", \"name\": \"a.bin\", \"size\": \"3\"}".getBytes(StandardCharsets.UTF_8));
		// The raw bytes appear in place of the marker, between the UTF-8 text around them.
		assertArrayEquals(expected.toByteArray(), lastBody);
	}
}
