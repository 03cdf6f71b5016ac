/*
 * Maps each profile gender to the lower-case string that is written for it.
 */
package com.eltenix.core.data.consts;

/**
 * The user's gender in the profile; stored and sent as its value.
 */
public enum Gender {
	Unknown("unknown"), Male("male"), Female("female");

	private final String value;

	Gender(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
