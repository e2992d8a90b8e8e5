/*
 * Maps a boolean active flag to one of two constants, each carrying a display key, and asEnum
 * turns a boolean back into its constant.
 */
package com.ralderia.wms.common.model;

public enum ActiveType {
	TRUE(true, "common.active.true"),
	FALSE(false, "common.active.false");

	private final boolean value;
	private final String display;

	ActiveType(boolean value, String display) {
		this.value = value;
		this.display = display;
	}

	public boolean asBoolean() {
		return value;
	}

	public String getDisplay() {
		return display;
	}

	/**
	 * Every boolean matches one of the two constants, so the loop always returns and the throw
	 * after it is never reached.
	 */
	public static ActiveType asEnum(boolean value) {
		for (ActiveType type : ActiveType.values()) {
			if (value == type.asBoolean())
				return type;
		}
		throw new IllegalArgumentException("No AreaType enum constant for value " + value);
	}

	@Override
	public String toString() {
		// Returns a fixed literal chosen by value rather than the display key, so toString and
		// getDisplay give different text.
		return value ? "\u0410\u043a\u0442\u0438\u0432\u043d\u0438\u0439"
				: "\u0411\u043b\u043e\u043a\u043e\u0432\u0430\u043d\u0438\u0439";
	}
}
