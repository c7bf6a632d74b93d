/*
 * Answers form lookups, entry queries and entry changes from static maps loaded once when the
 * class loads, so every instance shares one store and one Request ID counter.
 */
package com.bmc.arsys.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AR System server, which is not rebuilt: an in-process server whose forms come
 * from the project's forms file (RestfulVendorForms.txt on the classpath) and whose entries live in
 * memory, shared by every connection in this JVM. It opens no network connection, whatever address
 * it is given.
 */
public class ARServerUser {
	private static final Map<String, Map<String, Entry>> entries = new LinkedHashMap<String, Map<String, Entry>>();
	private static final Map<String, Map<String, Integer>> forms = loadForms();
	private static int lastEntryId = 0;

	public ARServerUser(String user, String password, String authentication, String server, int port) {
	}

	/**
	 * The empty body accepts any user and password, whereas the real login checks them with the
	 * server and throws ARException when they are refused.
	 */
	public void login() {
	}

	// Form name -> field name -> field id, from lines "form name" followed by lines "id name"
	private static Map<String, Map<String, Integer>> loadForms() {
		Map<String, Map<String, Integer>> forms = new LinkedHashMap<String, Map<String, Integer>>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(ARServerUser.class.getResourceAsStream("/RestfulVendorForms.txt"), StandardCharsets.UTF_8))) {
			Map<String, Integer> fields = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (line.matches("\\d+\\s.*")) {
					String[] idName = line.split("\\s+", 2);
					fields.put(idName[1], Integer.valueOf(idName[0]));
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					fields = new LinkedHashMap<String, Integer>();
					forms.put(line, fields);
					entries.put(line, new LinkedHashMap<String, Entry>());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return forms;
	}

	private static Map<String, Entry> entries(String form) throws ARException {
		if (!entries.containsKey(form)) {
			throw new ARException("Form does not exist on server: " + form);
		}
		return entries.get(form);
	}

	// The forms that hold every given field id
	public List<Form> getListFormObjects(long changedSince, int formType, String formName, int[] fieldIds, Object properties) throws ARException {
		List<Form> list = new ArrayList<Form>();
		for (Map.Entry<String, Map<String, Integer>> form : forms.entrySet()) {
			boolean holdsAll = true;
			for (int fieldId : fieldIds) {
				holdsAll &= form.getValue().containsValue(fieldId);
			}
			if (holdsAll) {
				list.add(new Form(form.getKey()));
			}
		}
		return list;
	}

	// The stored entries that match the qualification, with the listed fields and their Request ID
	public List<Entry> getListEntryObjects(String form, QualifierInfo qual, int firstRetrieve, int maxRetrieve, List<Object> sortList, int[] fieldIds, boolean useLocale, Object numMatches) throws ARException {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry stored : entries(form).values()) {
			if (matches(qual, stored)) {
				Entry entry = new Entry();
				entry.put(1, stored.get(1));
				for (int fieldId : fieldIds) {
					if (stored.containsKey(fieldId)) {
						entry.put(fieldId, stored.get(fieldId));
					}
				}
				list.add(entry);
			}
		}
		int first = Math.min(firstRetrieve, list.size());
		return list.subList(first, maxRetrieve > 0 ? Math.min(first + maxRetrieve, list.size()) : list.size());
	}

	private static boolean matches(QualifierInfo qual, Entry entry) {
		if (qual == null) {
			return true;
		}
		switch (qual.getOperation()) {
		case 1:
			return matches(qual.getLeftOperand(), entry) && matches(qual.getRightOperand(), entry);
		case 2:
			return matches(qual.getLeftOperand(), entry) || matches(qual.getRightOperand(), entry);
		case 3:
			return !matches(qual.getLeftOperand(), entry);
		default:
			RelationalOperationInfo info = qual.getRelationalOperationInfo();
			Value left = operand(info.getLeftOperand(), entry);
			Value right = operand(info.getRightOperand(), entry);
			if (info.getOperation() == 7) {
				return left.toString().matches("\\Q" + right.toString().replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E");
			}
			// Integers and times compare as numbers, anything else as text
			int c = numeric(left) && numeric(right) ? Integer.compare(left.getIntValue(), right.getIntValue()) : left.toString().compareTo(right.toString());
			switch (info.getOperation()) {
			case 1:
				return c == 0;
			case 2:
				return c > 0;
			case 3:
				return c >= 0;
			case 4:
				return c < 0;
			case 5:
				return c <= 0;
			default:
				return c != 0;
			}
		}
	}

	private static Value operand(ArithmeticOrRelationalOperand operand, Entry entry) {
		if (operand.getType() == OperandType.VALUE) {
			return (Value) operand.getValue();
		}
		Value value = entry.get(operand.getValue());
		return value == null ? new Value() : value;
	}

	private static boolean numeric(Value value) {
		return value.getDataType() == DataType.INTEGER || value.getDataType() == DataType.TIME;
	}

	// Stores a new entry with its Request ID (1) and Create Date (3); returns the Request ID
	public String createEntry(String form, Entry entry) throws ARException {
		Map<String, Entry> stored = entries(form);
		for (int fieldId : entry.keySet()) {
			if (!forms.get(form).containsValue(fieldId)) {
				throw new ARException("Field " + fieldId + " is not on form " + form);
			}
		}
		String entryId = String.format("%015d", ++lastEntryId);
		Entry copy = new Entry();
		copy.putAll(entry);
		copy.put(1, new Value(entryId));
		copy.put(3, new Value(new Timestamp(System.currentTimeMillis() / 1000)));
		stored.put(entryId, copy);
		return entryId;
	}

	public void setEntry(String form, String entryId, Entry entry) throws ARException {
		Entry stored = entries(form).get(entryId);
		if (stored == null) {
			throw new ARException("Entry " + entryId + " does not exist on form " + form);
		}
		stored.putAll(entry);
	}

	public void deleteEntry(String form, String entryId, int deleteOption) throws ARException {
		entries(form).remove(entryId);
	}

	// Parses the plain form 'Field' op "value", joined left to right by AND or OR
	public QualifierInfo parseQualification(String form, String qualification) throws ARException {
		Map<String, Integer> fields = forms.get(form);
		Matcher m = Pattern.compile("\\s*(?:(AND|OR)\\s+)?'([^']*)'\\s*(!=|>=|<=|=|>|<|LIKE)\\s*\"([^\"]*)\"\\s*").matcher(qualification);
		QualifierInfo qual = null;
		for (int end = 0; end < qualification.length(); end = m.end()) {
			m.region(end, qualification.length());
			if (fields == null || !m.lookingAt() || (qual == null) != (m.group(1) == null) || !fields.containsKey(m.group(2))) {
				throw new ARException("Unable to parse qualification on form " + form + ": " + qualification.substring(end));
			}
			QualifierInfo term = new QualifierInfo(new RelationalOperationInfo(RelationalOperationInfo.OPERATORS.indexOf(m.group(3)),
					new ArithmeticOrRelationalOperand(fields.get(m.group(2))), new ArithmeticOrRelationalOperand(new Value(m.group(4)))));
			qual = qual == null ? term : new QualifierInfo(m.group(1).equals("AND") ? 1 : 2, qual, term);
		}
		return qual;
	}
}
