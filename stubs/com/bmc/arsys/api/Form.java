package com.bmc.arsys.api;

/**
 * Stand-in for the AR System Java API's form definition: its name.
 */
public class Form {
	private final String name;

	public Form(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
