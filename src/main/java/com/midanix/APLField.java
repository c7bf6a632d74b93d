/*
 * Holds one table field's name, type and attachment settings as strings that start empty, plus two
 * flags that are read through bypassEncoding and isLocalElement.
 */
package com.midanix;

public class APLField {
	// Fields and their getters and setters
	private String fieldName = "";
	private String type = "";
	private String attFileName = "";
	private String attURL = "";
	private String attSize = "";
	private boolean bypassEncoding = false;
	private boolean localElement = false;
	
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAttFileName() {
		return attFileName;
	}
	public void setAttFileName(String attFileName) {
		this.attFileName = attFileName;
	}
	public String getAttURL() {
		return attURL;
	}
	public void setAttURL(String attURL) {
		this.attURL = attURL;
	}
	public String getAttSize() {
		return attSize;
	}
	public void setAttSize(String attSize) {
		this.attSize = attSize;
	}
	public boolean bypassEncoding() {
		return bypassEncoding;
	}
	/**
	 * Takes text rather than a boolean. Any non-null, non-empty value turns the flag on, while
	 * null or empty leaves it unchanged, so a set flag can never be cleared on this object.
	 */
	public void setBypassEncoding(String bypassEncoding) {
		if (bypassEncoding != null && !bypassEncoding.isEmpty()) {
			this.bypassEncoding = true;
		}
	}
	
	public boolean isLocalElement() {
		return localElement;
	}
	/**
	 * Follows the same one-way rule as setBypassEncoding.
	 */
	public void setLocalElement(String localElement) {
		if (localElement != null && !localElement.isEmpty()) {
			this.localElement = true;
		}
	}
}
