/*
 * Two storage-area kinds, each with an integer code and a display key; asEnum maps a code back to
 * its constant.
 */
package com.ralderia.wms.common.model;

public enum AreaType {
	GENERAL(1, "stpragearea.areatype.general"),		// Общехозяйственный
	ADDRESS(2, "stpragearea.areatype.address");	// Адресное хранение

	private final int value;
	private final String display;

	AreaType(int value, String display) {
		this.value = value;
		this.display = display;
	}

	public int asInt() {
		return value;
	}

	public String getDisplay() {
		return display;
	}

	/**
	 * Scans the constants in order and returns the one whose code matches, so 2 gives ADDRESS; any
	 * other value, such as 0 or 3, throws IllegalArgumentException.
	 */
	public static AreaType asEnum(int value) {
		for (AreaType type : AreaType.values()) {
			if (value == type.asInt())
				return type;
		}
		throw new IllegalArgumentException("No AreaType enum constant for value " + value);
	}
}
