package com.midanix;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ArithmeticOrRelationalOperand;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Form;
import com.bmc.arsys.api.OperandType;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.RelationalOperationInfo;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;
import com.bmc.arsys.pluginsvr.plugins.ARPluginContext;
import com.bmc.arsys.pluginsvr.plugins.ARVendorField;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Functions {
	
  // Parse a Remedy Qualification
  public static Map<String, Object> parseQual(QualifierInfo qual, List<ARVendorField>  fields, ARPluginContext context) {
    Map<String, Object> fieldList = new TreeMap<>();
    // A null qualification or operation 0 yields an empty map.
    if (qual != null && qual.getOperation() != 0) {
      QualifierInfo leftQual = null;
      QualifierInfo rightQual = null;
      // Anything other than a relational operation has nested left/right qualifications
      if (qual.getOperation() != 4) {
        leftQual = qual.getLeftOperand();
        rightQual = qual.getRightOperand();
        // Left results are added first and right results after, so on a duplicate field name the
        // right-hand value wins. TreeMap keeps the keys sorted.
        fieldList.putAll(parseQual(leftQual, fields, context));
        fieldList.putAll(parseQual(rightQual, fields, context));
      }
      switch (qual.getOperation()) {
        case 0:
        // AND
        case 1:
        // OR
        case 2:
        // NOT
        case 3:
        case 5:
          break;
        // Relational operation
        case 4:
          // If this is a relational operation, then get the info for that operation
          // then pass that into the map for later evaluation
          // Field Name and Field Value are required, all others can be null (empty string)
          RelationalOperationInfo operations = qual.getRelationalOperationInfo();
          ArithmeticOrRelationalOperand leftOperand = operations.getLeftOperand();

          Object leftOperandValue = leftOperand.getValue();
          ArithmeticOrRelationalOperand rightOperand = operations.getRightOperand();
          Object rightOperandValue = rightOperand.getValue();
          OperandType leftOperandType = leftOperand.getType();
          OperandType rightOperandType = rightOperand.getType();
          String left = processOperand(leftOperandType, leftOperandValue, fields, context);
          String right = processOperand(rightOperandType, rightOperandValue, fields, context);
          String fieldName = "";
          String fieldValue = "";
          // Check to see if we're doing a value-to-value comparison
          if (leftOperandType == OperandType.VALUE && rightOperandType == OperandType.VALUE) {
            // If we have two values that dont match,
            // return a false BooleanResult
            if (!left.equals(right)) {
              fieldList.put("booleanResult", "false");
            }
          }
          if (leftOperandType == OperandType.FIELDID) {
            fieldName = left;
          } else if (leftOperandType == OperandType.VALUE) {
            fieldValue = left;
          }
          if (rightOperandType == OperandType.FIELDID) {
            fieldName = right;
          } else if (rightOperandType == OperandType.VALUE) {
            fieldValue = right;
          }
          // Only add to map if we have a real field and value
          if (!fieldName.equals("") && !fieldValue.equals("")) {
            fieldList.put(fieldName, fieldValue);
          }
          break;
        default:
          logMessage(context, 2, "Unhandled parseQual Conditional Operation: " );
          break;
      }
      return fieldList;
    } else {
      return fieldList;
    }
  }
	
	// Evaluate a qualification against the entry for the fields in the local filter list; negated
	// tells that the qualification sits under a NOT, so that what is not checked here still passes
	static boolean processLocalFilter(QualifierInfo qual, List<ARVendorField>  fields, List<String> fieldLocalFilterList, Entry entry, ARPluginContext context, boolean negated) {
		// First make sure we have a proper qual to process
		boolean valid = false;
		if (qual != null && qual.getOperation() != 0) {
			QualifierInfo leftQual = null;
			QualifierInfo rightQual = null;
			boolean left = false;
			boolean right = false;
			// If we are not doing a relational operation then 
			// do an additional processLocalFilter on left/right operands
			if (qual.getOperation() != 4) {
				// For AND/OR/NOT both sides are evaluated before combining. A null or operation-0
				// side evaluates to true. The operands of a NOT are evaluated negated.
				boolean operandsNegated = negated != (qual.getOperation() == 3);
				leftQual = qual.getLeftOperand();
				rightQual = qual.getRightOperand();
				left = processLocalFilter(leftQual, fields, fieldLocalFilterList, entry, context, operandsNegated); 
				right = processLocalFilter(rightQual, fields, fieldLocalFilterList, entry, context, operandsNegated);
			}
			
			// Operations 0 and 5, and any unknown operation, leave valid false.
			switch (qual.getOperation()) {
			case 0:
			case 5:
				break;
			// AND
			case 1:
				if (left && right) {
					valid = true;
				}
				break;
			// OR
			case 2:
				if (left || right) {
					valid = true;
				}
				break;
			// NOT
			case 3:
				// NOT looks only at the left operand.
				if (!left) {
					valid = true;
				}
				break;
			// Relational operation
			case 4: 
				// If this is a relational operation, then get the info for that operation
				// and evaluate it against the entry value
				RelationalOperationInfo operations = qual.getRelationalOperationInfo();
				ArithmeticOrRelationalOperand leftOperand = operations.getLeftOperand();
				Object leftOperandValue = leftOperand.getValue();
				OperandType leftOperandType = leftOperand.getType();
				ArithmeticOrRelationalOperand rightOperand = operations.getRightOperand();
				Object rightOperandValue =  rightOperand.getValue();
				OperandType rightOperandType = rightOperand.getType();
				String leftOp = processOperand(leftOperandType, leftOperandValue, fields, context);
				String rightOp = processOperand(rightOperandType, rightOperandValue, fields, context);
				String fieldName = "";
				// Stays 0 when neither operand is a field. The check below then treats the whole
				// comparison as passing.
				int fieldID = 0;
				Value fieldValue = null;
				if (leftOperandType == OperandType.FIELDID) {
					fieldName = leftOp;
					fieldID = Integer.parseInt(leftOperandValue.toString());
				} else if (leftOperandType == OperandType.VALUE) {
					fieldValue = (Value)leftOperandValue;
				}
				if (rightOperandType == OperandType.FIELDID) {
					fieldName = rightOp;
					fieldID = Integer.parseInt(rightOperandValue.toString());
				} else if (rightOperandType == OperandType.VALUE) {
					fieldValue = (Value)rightOperandValue;
				}
				// Get the associated field value in the entry
				// If it is null then initialize to an empty value
				Value entryFieldValue = entry.get(fieldID);
				if (entryFieldValue == null) {
					entryFieldValue = new Value();
				}
				// Only evaluate named fields that are in the local filter list, against a value
				if (!fieldName.equals("") && fieldID > 0 && fieldLocalFilterList.contains(fieldName) && fieldValue != null) {
					int relOp = operations.getOperation();
					switch (relOp) {
						// Equal to
						case 1:
							// fieldValue is set when one operand is a VALUE. The data type
							// codes handled are 0 (NULL), 2 (integer), 4 (string) and 7 (time);
							// time is compared through getIntValue like an integer.
							switch (fieldValue.getDataType().toInt()) {
								// Null values
								case 0:
									if (entryFieldValue.getDataType().toInt() == 0) {
										// No need to check the entry field value, if it is NULL then they match
										valid = true;
									}
									break;
								// Integer
								case 2: 
									if (fieldValue.getIntValue() == entryFieldValue.getIntValue()) {
										valid = true;
									}
									break;
								// String
								case 4:  
									if (fieldValue.toString().equals(entryFieldValue.toString())) {
										valid = true;
									}
									break;
								// Time
								case 7:    
									if (fieldValue.getIntValue() == entryFieldValue.getIntValue()) {
										valid = true;
									}
									break;
								// Otherwise log the unhandled type
								default:
									logMessage(context, 2, "Unhandled Data Type: " + fieldValue.getDataType().toInt() + " - " + fieldValue.toString());
									break;
							}
							break;
						// Greater Than
						case 2:
							switch (fieldValue.getDataType().toInt()) {
								case 0: 
									break;
								case 2: 
									if (entryFieldValue.getIntValue() > fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								case 4:  
									// String ordering is String.compareTo, which is case-sensitive
									// and compares by UTF-16 code unit.
									if (entryFieldValue.toString().compareTo(fieldValue.toString()) > 0) {
										valid = true;
									}
									break;
								case 7:    
									if (entryFieldValue.getIntValue() > fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								default:
									logMessage(context, 2, "Unhandled Data Type: " + fieldValue.getDataType().toInt() + " - " + fieldValue.toString());
									break;
							}
							break;
						// Greater Than Equal To
						case 3:
							switch (fieldValue.getDataType().toInt()) {
								case 0: 
									break;
								case 2: 
									if (entryFieldValue.getIntValue() >= fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								case 4:  
									if (entryFieldValue.toString().compareTo(fieldValue.toString()) >= 0) {
										valid = true;
									}
									break;
								case 7:    
									if (entryFieldValue.getIntValue() >= fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								default:
									logMessage(context, 2, "Unhandled Data Type: " + fieldValue.getDataType().toInt() + " - " + fieldValue.toString());
									break;
							}
							break;
						// Less Than
						case 4:
							switch (fieldValue.getDataType().toInt()) {
								case 0: 
									break;
								case 2: 
									if (entryFieldValue.getIntValue() < fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								case 4:  
									if (entryFieldValue.toString().compareTo(fieldValue.toString()) < 0) {
										valid = true;
									}
									break;
								case 7:    
									if (entryFieldValue.getIntValue() < fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								default:
									logMessage(context, 2, "Unhandled Data Type: " + fieldValue.getDataType().toInt() + " - " + fieldValue.toString());
									break;
							}
							break;
						// Less Than Equal To
						case 5:
							switch (fieldValue.getDataType().toInt()) {
								case 0: 
									break;
								case 2: 
									if (entryFieldValue.getIntValue() <= fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								case 4:  
									if (entryFieldValue.toString().compareTo(fieldValue.toString()) <= 0) {
										valid = true;
									}
									break;
								case 7:    
									if (entryFieldValue.getIntValue() <= fieldValue.getIntValue()) {
										valid = true;
									}
									break;
								default:
									logMessage(context, 2, "Unhandled Data Type: " + fieldValue.getDataType().toInt() + " - " + fieldValue.toString());
									break;
							}
							break;
						// Not Equal To
						case 6:
							switch (fieldValue.getDataType().toInt()) {
								case 0:
									// A NULL value is not equal to any non-NULL entry value
									if (entryFieldValue.getDataType().toInt() != 0) {
										valid = true;
									}
									break;
								case 2: 
									if (fieldValue.getIntValue() != entryFieldValue.getIntValue()) {
										valid = true;
									}
									break;
								case 4:  
									if (!fieldValue.toString().equals(entryFieldValue.toString())) {
										valid = true;
									}
									break;
								case 7:    
									if (fieldValue.getIntValue() != entryFieldValue.getIntValue()) {
										valid = true;
									}
									break;
								default:
									logMessage(context, 2, "Unhandled Data Type: " + fieldValue.getDataType().toInt() + " - " + fieldValue.toString());
									break;
							}
							break;
						// Like For Comparison
						case 7:
							switch (fieldValue.getDataType().toInt()) {
								case 0: 
								case 2: 
								case 7:    
									break;
						    	case 4:  
						    		// Convert the LIKE pattern into a regular expression
						    		String curFieldValue = fieldValue.toString();
						    		// The pattern is quoted first, so only "%" and "_" are
						    		// wildcards: each ends the quote for ".*" or ".". matches()
						    		// requires the whole entry value to match, e.g. "ab%"
						    		// becomes "\Qab\E.*\Q\E".
						    		curFieldValue = Pattern.quote(curFieldValue);
						    		curFieldValue = curFieldValue.replace("%", "\\E.*\\Q");
						    		curFieldValue = curFieldValue.replace("_", "\\E.\\Q");
									if (entryFieldValue.toString().matches(curFieldValue)) {
										valid = true;
									}
									break;
						    	default:
									logMessage(context, 2, "Unhandled Data Type: " + fieldValue.getDataType().toInt() + " - " + fieldValue.toString());
									break;
							}
							break;
						default:
							logMessage(context, 2, "Unhandled relOp: " + relOp);
							break;
					}
				} else {
					// If the field name is empty, then we don't need to do local filter check
					// since it is an invalid field or one that we should ignore: it passes, also
					// through a NOT above it
					valid = !negated;
				}
				break;
			default:
				logMessage(context, 2, "Unhandled processLocalFilter Conditional Operation: " + qual.getOperation() );
				break;
			}
		} else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Returns "" when the field id is not in fields, for a NULL value, and for an unknown operand
	 * type. Values of other data types return a descriptive text instead of a value.
	 */
	private static String processOperand(OperandType operandType, Object operandValue, List<ARVendorField>  fields, ARPluginContext context) {
		String s = "";
		if (operandType.equals(OperandType.FIELDID)) {
			for (ARVendorField field : fields) {
				if (field.getFieldId() == Integer.parseInt(operandValue.toString())) {
					s = field.getName();
					break;
				}
			}
		} else if (operandType.equals(OperandType.VALUE)) {
			Value v = (Value)operandValue;
			int dataType = v.getDataType().toInt();
			switch(dataType) {
				case 0: 
					s = "";
					break;
				case 2: 
			    	s = v.toString();
					break;
				case 4:  
			    	s = v.toString();
					break;
				case 7:    
			    	s = v.toString();
					break;
				default:
					s = "Unhandled Data Type: " + dataType + " - " + v.toString(); 
			}
		} else {
			logMessage(context, 2, "Unhandled Operand Type: " + operandType);
		}
		return s;
	}
	  
	// ---------------------------------------------
	//  XML Specific Functions
	// ---------------------------------------------
	  
	  
	// Append the change string to an element prefix, followed by ":"
	// Example: addElementPrefix("ABC:", "DEF") == "ABC:DEF:"
	//   or for empty prefix: addElementPrefix("", "XYZ") == "XYZ:"
	static String addElementPrefix(String current, String change) {
		String newValue = current + change + ":";
		// Remove : if in first position (empty current value)
		if (newValue.startsWith(":")) {
			newValue = newValue.substring(1);
		}
		return newValue;
	}

	// Truncate an element suffix by length of change string
	// Assumes element string ends in ":"
	// Example: removeElementSuffix("ABC:DEF:XYZ:", "XYZ") == "ABC:DEF:"
	//   or if initial isnt equal: removeElementSuffix("ABC:CDE:XYZ:", "DEF") == "ABC:CDE:"
	static String removeElementSuffix(String current, String change) {
		int curLen = current.length();
		int chgLen = change.length() + 1;
		String newValue = current.substring(0, curLen - chgLen);
		return newValue;
	}

	// Takes the entry and creates a map that will be further processed to 
	// fill output (if any) - all values converted to their string representation.
	// Handles Attachments and other necessary base64 encoding - all save to map of values
	static Map<String, Object> processEntry(Entry entry, List<ARVendorField>  fields, Map<String, APLField> aplFieldMap) {
		// Map of field names to values
		Map<String, Object> fieldList = new TreeMap<String, Object>();
		if (entry != null) {
			for (Map.Entry<Integer, Value> entryMap : entry.entrySet()) {
				String fieldName = "";
				Object fieldValueS = null;
				int fieldID = entryMap.getKey();
				Value fieldValue = entryMap.getValue();
				// Get Field Name
				for ( ARVendorField vendorField : fields) {
					int vendorFieldID = vendorField.getFieldId();
					if (vendorFieldID == fieldID) {
						fieldName = vendorField.getName();
						break;
					}
				}
				// Skip NULL values
				if (fieldValue != null && fieldValue.getDataType().toInt() != 0) {
					if (fieldValue.getDataType() == DataType.ATTACHMENT) {
						AttachmentValue attField = (AttachmentValue) fieldValue.getValue();
						byte[] attBytes = attField.getContent();
						if (attBytes != null) {
							// If we have an APL Field and the bypassEncoding is set, just
							// put the original byte[] into the Map, otherwise encode it
							boolean bypassEncoding = false;
							// With bypassEncoding the raw byte[] goes into the map;
							// replaceTemplateValues turns it into a byteListLoc marker.
							if (aplFieldMap != null && aplFieldMap.containsKey(fieldName)) {
								bypassEncoding = aplFieldMap.get(fieldName).bypassEncoding();
							}
							if (bypassEncoding) {
								fieldValueS = attBytes;
							} else {
								fieldValueS = Base64.getEncoder().encodeToString(attBytes);
							}
						} 
						// The ":name" and ":size" keys are written even when the content bytes are
						// null.
						String fileName = attField.getName();
						// Both "/" and "\" separators are removed, so names from either path style
						// reduce to the bare file name.
						if (fileName.contains("/")) {
							fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
						}
						if (fileName.contains("\\")) {
							fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
						}
						fieldList.put(fieldName + ":name", fileName);
						fieldList.put(fieldName + ":size", String.valueOf(attField.getOriginalSize()));
					} else if (fieldValue.getDataType() == DataType.TIME) {
						Timestamp dateTime = (Timestamp) fieldValue.getValue();
						// The format has no zone, so the time is rendered in the JVM default time
						// zone.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						if (dateTime != null) {
							fieldValueS = df.format(dateTime.toDate());
						}
					} else {
						fieldValueS = fieldValue.toString();
					}
				}
				// Add the field name/value pair to the map
				if (fieldName != null && fieldValueS != null && !fieldName.isEmpty()) {
					fieldList.put(fieldName, fieldValueS);
				}
			}
			return fieldList;
		} else {
			return fieldList;
		}
	}
	  
	// Replace the delimited field names in the template with their values
	public static String replaceTemplateValues(String template, Map<String, Object> fieldNameValueMap, List<String> optionalList, Map<String, APLField> aplFieldMap, String templateFieldDelimiter) {
		// The byte list is cleared on every call, so a "byteListLocNbyteListLoc" marker is only
		// valid against the list built by this same call.
		RestfulARDBCPlugin.attByteList.clear();
		if (template != null) {
			// Check if there are any Optional AE Fields and if they have a value
			for (String optionalField : optionalList) {
				// If the Optional Field is not in the fieldNameValueMap, remove it
				if (!fieldNameValueMap.containsKey(optionalField)) {
					// Remove lines with this field name
					template = template.replaceAll("(?m)^.*\\Q" + templateFieldDelimiter+ "\\E" + optionalField + "\\Q" + templateFieldDelimiter + "\\E.*$", "");
					// Remove any empty lines that may cause a missed merge
					template = template.replaceAll("(?m)^[ \t]*\r?\n", "");
				}
			}
			// Only iterate through the fieldNameValueMap as the rest will be null/empty
			for (String fieldName : fieldNameValueMap.keySet()) {
				// Get the field value for this field name
				Object fieldValue = null;
				if (fieldNameValueMap.containsKey(fieldName)) {
					fieldValue = fieldNameValueMap.get(fieldName);
				}
				// If the value is null, then set it to a blank string
				if (fieldValue == null) {
					fieldValue = "";
				}
				// Check if we are bypassing the JSON/XML Encoding
				boolean bypassEncoding = false;
				if (aplFieldMap != null && aplFieldMap.containsKey(fieldName)) {
					bypassEncoding = aplFieldMap.get(fieldName).bypassEncoding();
				}
				// Escaping applies only to String values. Byte arrays pass through untouched and
				// are handled below. The template's first character picks the format; a template
				// starting with anything else gets no escaping.
				if (!bypassEncoding) {
					// JSON-escape the value if the Template starts with "{",
					// XML-escape it if the Template starts with "<"
					if (template.startsWith("{")) {
						// Backslashes must be doubled first. If this ran after the later steps,
						// the backslashes they add would be doubled again.
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("\\")) { 
							fieldValue = ((String)fieldValue).replaceAll("\\\\","\\\\\\\\");
						}
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("\"")) {
							fieldValue = ((String)fieldValue).replaceAll("\"","\\\\\"");
						}
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("/")) {
							fieldValue = ((String)fieldValue).replaceAll("/","\\\\/");
						}
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("\n")) {
							fieldValue = ((String)fieldValue).replaceAll("\n","\\\\n");
						}
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("\r")) {
							fieldValue = ((String)fieldValue).replaceAll("\r","\\\\r");
						}
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("\t")) {
							fieldValue = ((String)fieldValue).replaceAll("\\t","\\\\t");
						}
					} else if (template.startsWith("<")) {
						// "&" must be replaced first, or the "&" inside the entities added below
						// would be escaped a second time.
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("&")) {
							fieldValue = ((String)fieldValue).replaceAll("&","&amp;");
						}
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("<")) {
							fieldValue = ((String)fieldValue).replaceAll("<","&lt;");
						}
						if ((fieldValue instanceof String) && ((String)fieldValue).contains(">")) {
							fieldValue = ((String)fieldValue).replaceAll(">","&gt;");
						}		
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("\"")) {
							fieldValue = ((String)fieldValue).replaceAll("\"","&quot;");
						}		
						if ((fieldValue instanceof String) && ((String)fieldValue).contains("'")) {
							fieldValue = ((String)fieldValue).replaceAll("'","&apos;");
						}
					}
				}
				// Replace the placeholder with the value; byte arrays are stored
				// in the attachment byte list and referenced by their index
				if (fieldValue instanceof String) {
					// Plain text replace, so every occurrence of this placeholder gets the value.
					template = template.replace(templateFieldDelimiter + fieldName + templateFieldDelimiter, (String)fieldValue);
				} else if (fieldValue instanceof byte[]) {
					// The marker index is the array's position in the list. Example: the first
					// byte array in a call becomes "byteListLoc0byteListLoc".
					RestfulARDBCPlugin.attByteList.add( (byte[])fieldValue);
					int attByteSize = RestfulARDBCPlugin.attByteList.size();
					template = template.replace(templateFieldDelimiter + fieldName + templateFieldDelimiter, "byteListLoc" + (attByteSize - 1) + "byteListLoc");
				}
			}
			// Replace any other field names in template that were not populated (null values), each
			// up to its own closing delimiter
			template = template.replaceAll("(?m)\\Q" + templateFieldDelimiter + "\\E.*?\\Q" + templateFieldDelimiter + "\\E", "");
		} else {
			template = "";
		}
		return template;
	}
		  
	// Return the index for the ErrorOutput Field
	static int getErrorFieldID(List<ARVendorField>  fields) {
		int fieldID = 0;
		// Search for the ErrorOutput Schema Field
		for (ARVendorField field : fields) {
			// If several fields share the name, the last one wins.
			if (field.getName().equals("ErrorOutput")) {
				fieldID = field.getFieldId();
			}
		}
		return fieldID;
	}
		  
	// Get the String value of an error
	static String getErrorString(List<ARVendorField>  fields, List<Entry> restResultsList) {
		// Reads only the first result entry; an empty list throws. Returns "" when no
		// "ErrorOutput" field exists (id 0) or it has no value.
		int errorField = getErrorFieldID(fields);
		Entry entry = restResultsList.get(0);
		String message = "";
		// Find the error field value
		for (Map.Entry<Integer, Value> entryMap : entry.entrySet()) {
			if (entryMap.getKey() == errorField) {
				message = entryMap.getValue().toString();
			}
		}
		return message;
	}
		  
	// Encode a URL String
	static String encodeURL(String urlS) throws URISyntaxException, MalformedURLException {
		URL url = new URL(urlS);		
		String urlProtocol = url.getProtocol();
	    String urlUserInfo = url.getUserInfo();
	    String urlHost = url.getHost();
	    int urlPort = url.getPort();
	    String urlPath = url.getPath();
	    String urlQuery = url.getQuery();
	    String urlRef = url.getRef();
	    // The fragment is folded into the query so the URI constructor percent-encodes it together
	    // with the query. A port of -1 means none.
	    if (urlRef != null && !urlRef.equals("")) {
	    	urlQuery = (urlQuery == null ? "" : urlQuery) + "#" + urlRef;
	    	urlRef = null;
	    }
	    URI uri = new URI(urlProtocol, urlUserInfo, urlHost, urlPort, urlPath, urlQuery, urlRef);
		return uri.toASCIIString();
	}
	  
	// De-Serialize (Un-Base64 encode) the passed in Entry String
	static Entry deserializeEntryObject(ARPluginContext context, String serializedEntry) {
		try {
			byte[] b = Base64.getDecoder().decode(serializedEntry);
			ByteArrayInputStream bi = new ByteArrayInputStream(b);
			// resolveClass is overridden so every class in the stream is checked before any
			// instance is created. A class outside isEntryContentClass aborts the read.
			ObjectInputStream si = new ObjectInputStream(bi) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> cls = super.resolveClass(desc);
					if (!isEntryContentClass(cls)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in Entry data");
					}
					return cls;
				}
			};
			return (Entry) si.readObject();
		} catch(Exception e) {
			logMessage(context, 2, "Error converting String to Entry Object CacheEntry: " + e.getMessage());
			return null;
		}
	}

	// Classes that may appear in a serialized Entry (AR API types and core Java types)
	private static boolean isEntryContentClass(Class<?> cls) {
		// Arrays are reduced to their element type, so e.g. a Value[] is judged as Value.
		while (cls.isArray()) {
			cls = cls.getComponentType();
		}
		if (cls.isPrimitive()) {
			return true;
		}
		String name = cls.getName();
		return name.startsWith("com.bmc.arsys.api.") || name.startsWith("java.lang.")
				|| name.startsWith("java.util.") || name.startsWith("java.math.");
	}
	  
	// Serialize (Base64 encode) the passed in Entry Object
	static String serializeEntryObject(Entry entry) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream so = new ObjectOutputStream(bo);
		// The output is the inverse of deserializeEntryObject: Java serialization, then standard
		// Base64.
		so.writeObject(entry);
		so.flush();
		return Base64.getEncoder().encodeToString(bo.toByteArray());
	}
	  
	// If the user running the function is blank, use the application service user
	static String setUserName(ARPluginContext context) {
		// Both null and empty user names fall back to the fixed service user name.
		String userName = context.getUser();
		if (userName == null || userName.isEmpty()) {
			userName = "Remedy Application Service";
		}
		return userName;
	}
	  
	// Determine if Debug (Logging) is enabled or not - Useful for Production
	static boolean getDebug(List<ARVendorField>  fields, Entry entry, boolean alwaysLogDetails) {
		// When alwaysLogDetails is set, the Debug field is not read at all.
		if(alwaysLogDetails) {
			return true;
		}
		// Check for the Debug field on the form
		for (ARVendorField field : fields) {
			if (field.getName().equals("Debug")) {
				int fieldID = field.getFieldId();
				// If this is not null, the debug (logging) is enabled
				Value fieldValue = entry.get(fieldID);
				// Any non-empty value in the Debug field enables debug; no particular value is
				// required.
				if (fieldValue != null && fieldValue.toString() != null && !fieldValue.toString().isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}
	  
	// Determine if Debug (Query) is enabled or not - Useful for Production
	static boolean getDebug(Map<String, Object> fieldNameValueMap, boolean alwaysLogDetails) {
		// If Logging is always enabled for Entry, just return true
		if(alwaysLogDetails) {
			return true;
		}
		// Check for the Debug field on the form
		if (fieldNameValueMap != null) {
			// The cast assumes the map holds a String under "Debug".
			String s = (String)fieldNameValueMap.get("Debug");
			if (s != null && !s.equals("")) {
				return true;
			}
		}
		return false;
	}
	  
	// Generate an entry ID from the transaction ID followed by the zero-padded number
	static String generateEntryID(int number, long transID) {
		// The result is the transaction id followed by the number, left-padded with zeros so it is
		// 15 characters long. Example: transID 12345 (5 digits) and number 7 give "12345" +
		// "0000000007" = "123450000000007". If transID already has 15 or more digits, the number
		// is appended unpadded.
		String entryID = String.valueOf(transID);
	    int eidLength = entryID.length();
	    int padNeeded = 15 - eidLength;
	    String newNumber = String.valueOf(number);
	    if (padNeeded > 0) {
	    	newNumber = StringUtils.leftPad(String.valueOf(number),padNeeded, "0"); 
	    }
	    entryID = entryID + newNumber;
	    return entryID;
	}
	  
	// Get the number of digits of an integer
	static int lengthOfInt(int i) {
	    int length = 0;
	    // temp is a long so multiplying by 10 cannot overflow past large ints. Example: 100 gives
	    // 3. Zero or negative input gives 0.
	    for (long temp = 1; temp <= i; temp *= 10) {
	        length++;
	    }
	    return length;
	}
	  
	// Input Stream Reader
	public static String processInputStream(InputStream is, String encoding) {
		String s = null;
		try {
			BufferedReader br = null;
			if (encoding == null) {
				br = new BufferedReader(new InputStreamReader(is));
			} else {
				br = new BufferedReader(
						new InputStreamReader(is, Charset.forName(encoding)));
			}
			StringBuilder sb = new StringBuilder();

			int cp;
			// Reads one char at a time; surrogate pairs still come through intact as two chars.
			while ((cp = br.read()) != -1) {
				sb.append((char) cp);
			}
			s = sb.toString();
			br.close();
		} catch (IOException e) {
			// Intentional no-op
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Intentional no-op
				}
			}
		}
		return s;
	}
	  
	// Convert a string to an Input Stream with the specified encoding
	static InputStream stringToIS(String s, String encoding) {
		InputStream is = null;
		if (encoding != null && !encoding.isEmpty()) {
			try {
				is = new ByteArrayInputStream(s.getBytes(encoding));
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, use default
				is = new ByteArrayInputStream(s.getBytes());
			}
		} else {
			// If encoding is not defined use default
			is = new ByteArrayInputStream(s.getBytes());
		}
		return is;
	}

	// Convert the string by commas into integer ArrayList
	static List<Integer> enumSkipElementLevels(String s) {
		List<Integer> skipLevelList = new ArrayList<Integer>();
		// Example: "1, x,3" gives [1, 3]; tokens that are not numbers are skipped.
		String[] tokens = s.split(",");
		for (String token : tokens) {
			try {
				skipLevelList.add(Integer.valueOf(token.trim()));
			} catch (NumberFormatException e) {
				// Skip non-numeric tokens
			}
		}
		return skipLevelList;
	}
	  
	// See if there is a charset in the Content-Type
	static String getCharacterSet(String s) {
		String charset = null;
		if (s != null) {
			// The parameter match is case-insensitive. If several charset= parts appear, the last
			// wins. The value is returned as written, including any quotes.
			String[] values = s.split(";");
			if (values != null) {
				for (String value : values) {
					value = value.trim();
					if (value.toLowerCase().startsWith("charset=")) {
						charset = value.substring("charset=".length());
					}
				}
			} else {
				// Return null
				return charset;
			}
		} else {
			// Return null
			return charset;
		}
		return charset;
	}
	  
	// Generate the Header elementName Map from headerMap
	static Map<String, String> generateHeaderElements(Map<String, List<String>> headerMap, ARPluginContext context, boolean debug) {
		if (debug) {
			logMessage(context, 0, "Processing returned headers");
		}
		Map<String, String> returnMap = new HashMap<String, String>();
		if (headerMap != null) {
			// Entries with a null or empty key, or with no non-empty values, are skipped. Values
			// are comma-joined, and keys are prefixed "Header:".
			for (String headerKey: headerMap.keySet()) {
				List<String> headerValueList = headerMap.get(headerKey);
				StringBuilder sb = new StringBuilder();
				if (headerValueList != null ) {
					for (String headerValue : headerValueList) {
						// An empty value is not followed by a comma, because the builder is still
						// empty at that point.
						if (sb.toString().isEmpty()) {
							sb.append(headerValue);
						} else {
							sb.append(",");
							sb.append(headerValue);
						}
					}
				}
				// Get the headers values as a comma separated string
				String headerValues = sb.toString();
				if (headerKey != null && !headerKey.isEmpty() && headerValues != null && !headerValues.isEmpty()) {
					headerKey = "Header:" + headerKey;
					if (debug) {
						logMessage(context, 0, "Adding headerKey/Value: "+ headerKey +"/" + headerValues);
					}
					returnMap.put(headerKey, headerValues);
				}
			}
			return returnMap;
		} else {
			return returnMap;
		}
	}
	  
	// Process arrayElementMap
	// Try to add them to the elementMap where the element name is an exact match
	// And add them to the fieldMap if they are an exact match
	// This allows for the discrete processing of individual fields assigned to elements with
	// array values, which is still limited since it does not process arrays of arrays/objects
	static List<Map<String, String>> processArrays(Map<String, List<String>> arrayElementMap, Map<String, String> globalElementMap, Map<String, String> recordElementMap, List<String> fieldNameList, String arrayDelimiter) {
		// Each array's values are joined with arrayDelimiter. Only keys already present in the
		// global or record maps are overwritten.
		for(String elementName : arrayElementMap.keySet()) {
			// Make sure this is set
			if (elementName != null && !elementName.isEmpty()) {
				// Join the values with the array delimiter
				String value = "";
				List<String> valueList = arrayElementMap.get(elementName);
				Iterator<String> valueIterator = valueList.iterator(); 
				while (valueIterator.hasNext()) {
					String curValue = valueIterator.next();
					if (value.isEmpty()) {
						value = curValue;
					} else {
						value += arrayDelimiter + curValue;
					}
				}
				// Make sure they exist
				if (globalElementMap == null) {
					globalElementMap = new HashMap<String, String>();
				}
				if (recordElementMap == null) {
					recordElementMap = new HashMap<String, String>();
				}
				if (globalElementMap.containsKey(elementName)) {
					globalElementMap.put(elementName, value);
				}
				if (recordElementMap.containsKey(elementName)) {
					recordElementMap.put(elementName, value);
				}
				
				// Check for each field in the fieldNameList to determine if it starts with the element name, and then check the next part
				if (!fieldNameList.isEmpty()) {
					for (String fieldName : fieldNameList) {
						// Two lookup forms follow the element name plus ":". "elem:2" takes the
						// value at index 2. "elem:X:name" finds X in this array and takes the
						// value at the same index from the sibling array named by the element's
						// prefix plus "name". Example: element "a:id" with values [P, Q] and field
						// "a:id:Q:label" takes index 1 of "a:label".
						if (fieldName.startsWith(elementName)) {
							// Skip the same strings
							if (!fieldName.equals(elementName)) {
								// targetElement is the fieldName, but since that is longer it will
								// actually map to the element name in the map that has less length
								String targetElement = fieldName;
								// The value search left portion of the APL Field has the index, ID or another Field Name
								String valueSearchLeft = fieldName.substring(elementName.length() + 1);
								if (valueSearchLeft.contains(":")) {
									// If we have another field name, we will need to get the full name of that
									// array to loop through and find the right index
									String valueSearchRight = valueSearchLeft.substring(valueSearchLeft.indexOf(":") + 1);
									valueSearchLeft = valueSearchLeft.substring(0, valueSearchLeft.indexOf(":"));
									// Get the index for the Record Field ID the value on the right represents
									// We're taking the left portion of the : and searching for that in the valueList
									int valueIndex = valueList.indexOf(valueSearchLeft);
									// Get the portion of the array that is past the last : since that just
									// signifies an index we want to extrapolate from the search and look for sibling values
									String searchElement = elementName.substring(0, elementName.lastIndexOf(":") + 1) + valueSearchRight;
									// Check to make sure the searchElement was found in the Array Target Element and the ValueIndex matched an actual index of the valueList search value
									if (valueIndex >= 0 && arrayElementMap.containsKey(searchElement)) {
										// Get the list of values from the searchElement index
										List<String> valueList2 = arrayElementMap.get(searchElement);
										// If the second array is bigger than the index, process it
										if (valueList2.size() > valueIndex) {
											// Get the value from the right field that represents 
											// the associated value from within the initial array
											String targetValue = valueList2.get(valueIndex);
											if (globalElementMap.containsKey(elementName)) {
												globalElementMap.put(targetElement, targetValue);
											}
											if (recordElementMap.containsKey(elementName)) {
												recordElementMap.put(targetElement, targetValue);
											}
										}
									}
								} else {
									// Determine if the left of valueSearchLeft is a valid integer
									// if it is, get the integer value - which will give you the index
									// of the Element Value you need
									try {
										int index = Integer.valueOf(valueSearchLeft);
										// An index outside the array gives the field no value
										if (index < 0 || index >= valueList.size()) {
											continue;
										}
										String targetValue = valueList.get(index);
										if (globalElementMap.containsKey(elementName)) {
											globalElementMap.put(targetElement, targetValue);
										}
										if (recordElementMap.containsKey(elementName)) {
											recordElementMap.put(targetElement, targetValue);
										}
									} catch (NumberFormatException e) {
										// Ignore non-numeric indexes
									}
								}
							}
						}
					}
				}
			}
		}
		// Now return the Maps when finished
		List<Map<String,String>> mapList = new ArrayList<Map<String,String>>();
		if (globalElementMap != null && globalElementMap.size() > 0) {
			mapList.add(globalElementMap);
		} else {
			mapList.add(null);
		}
		if (recordElementMap != null && recordElementMap.size() > 0) {
			mapList.add(recordElementMap);
		} else {
			mapList.add(null);
		}
		return mapList;
	}
	  
	// Base64 encode a string
	public static String base64EncodeString(String s) {
		// Uses the platform default charset for the bytes and standard Base64 with no line breaks.
		byte[] byteArray = org.apache.commons.codec.binary.Base64.encodeBase64(s.getBytes());
		return new String(byteArray);
	}
	  
	// Find the form that contains the given fields, preferring the default name
	// when more than one form matches
	public static String getFormName(ARPluginContext context, ARServerUser conn, int[] fieldArray, String defaultName) {
		String formName = null;
		List<Form> formList = null;
		try {
			// Lookup failure is logged and treated as no match, giving null.
			formList = conn.getListFormObjects(0L, 1025, null, fieldArray, null);
		} catch (ARException e) {
			logMessage(context, 2, "Unable to retrieve form name: " + e.getMessage());
		}
		if (formList != null && formList.size() > 0) {
			if (formList.size() == 1) {
				formName = formList.get(0).getName();
			} else {
				// Look for the default form name among the matches
				for (Form form : formList) {
					formName = form.getName();
					if (formName.equals(defaultName)) {
						break;
					}
				}
				// Fall back to the default name if it was not found
				if (!formName.equals(defaultName)) {
					logMessage(context, 2, "Multiple possible forms found for '" + defaultName + "', unable to determine proper form, please manually specify");
					return defaultName;
				} else {
					return formName;
				}
			}
		}
		return formName;
	}
	  
	// Get a Qualification to search Entries
	public static QualifierInfo getQualifierInfo(int fieldID, String value, int relationship) {
		ArithmeticOrRelationalOperand leftOperand = new ArithmeticOrRelationalOperand(fieldID);
		ArithmeticOrRelationalOperand rightOperand = new ArithmeticOrRelationalOperand(new Value(value));
		RelationalOperationInfo relOpInfo = 
				new RelationalOperationInfo(relationship, leftOperand, rightOperand);
		QualifierInfo qual = new QualifierInfo(relOpInfo);
		return qual;
	}
	  
	// Get a Qualification to search Entries
	public static QualifierInfo getQualifierInfo(int fieldID, int value, int relationship) {
		ArithmeticOrRelationalOperand leftOperand = new ArithmeticOrRelationalOperand(fieldID);
		ArithmeticOrRelationalOperand rightOperand = new ArithmeticOrRelationalOperand(new Value(value));
		RelationalOperationInfo relOpInfo = 
				new RelationalOperationInfo(relationship, leftOperand, rightOperand);
		QualifierInfo qual = new QualifierInfo(relOpInfo);
		return qual;
	}
	  
	// Get a qualification to search active table fields
	public static QualifierInfo getActiveTableQual(String tableName) {
		// Operation 1 in this QualifierInfo constructor is used to join the status qualification
		// with the table-name equality (relationship 1).
		QualifierInfo tableQual = getQualifierInfo(APLConstants.fidTableName, tableName, 1);
		QualifierInfo qual = new QualifierInfo(1, APLConstants.statusActiveQual, tableQual);
		return qual;
	}
	  
	// Get an Active GUID Qualification
	public static QualifierInfo getActiveGUIDQual(String guid) {
		QualifierInfo guidQual = getQualifierInfo(APLConstants.fidGuid, guid, 1);
		QualifierInfo qual = new QualifierInfo(1, APLConstants.statusActiveQual, guidQual);
		return qual;
	}
	  
	// Wrapper for Log Message
	public static void logMessage(ARPluginContext context, int logLevel, String message) {
		// Without a context, output goes to standard out prefixed with the level.
		if (context != null) {
			  context.logMessage(context.getPluginInfo(), logLevel, message);
		} else {
			  System.out.println("Context is null, unable to log in proper log file:");
			  System.out.println(logLevel + ": " + message);
		}
	}

}
