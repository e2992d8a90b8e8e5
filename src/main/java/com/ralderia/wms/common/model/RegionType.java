package com.ralderia.wms.common.model;

/**
 * Region a route and an expense order deliver to, held as an int code. asEnum reverses the code and
 * throws IllegalArgumentException for any other value.
 */
public enum RegionType {
	CITY(1, "regiontype.city"),
	REGION(2, "regiontype.region");

	private final int value;
	private final String display;

	RegionType(int value, String display) {
		this.value = value;
		this.display = display;
	}

	public int asInt() {
		return value;
	}

	public String getDisplay() {
		return display;
	}

	public static RegionType asEnum(int value) {
		for (RegionType type : RegionType.values()) {
			if (value == type.asInt())
				return type;
		}
		throw new IllegalArgumentException("No RegionType enum constant for value " + value);
	}
}
