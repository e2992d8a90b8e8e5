package com.ralderia.wms.common.model;

/**
 * Kind of a retail warehouse, held as an int code: a retail shop or a warehouse of the retail
 * network.
 */
public enum RetailWarehouseType {
	RETAIL(1, "retailwarehouse.type.retail"),
	WAREHOUSE(2, "retailwarehouse.type.warehouse");

	private final int value;
	private final String display;

	RetailWarehouseType(int value, String display) {
		this.value = value;
		this.display = display;
	}

	public int asInt() {
		return value;
	}

	public String getDisplay() {
		return display;
	}
}
