package com.bmc.arsys.pluginsvr.plugins;

import com.bmc.arsys.api.CharacterFieldLimit;

/**
 * Stand-in for the plug-in server's field of a vendor form: its name and field id.
 */
public class ARVendorField {
	private final String name;
	private final int fieldId;

	public ARVendorField(String name, int fieldId, int dataType, CharacterFieldLimit limit) {
		this.name = name;
		this.fieldId = fieldId;
	}
	public String getName() {
		return name;
	}
	public int getFieldId() {
		return fieldId;
	}
}
