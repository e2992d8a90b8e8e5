package com.ralderia.wms.common.model;

/**
 * Equipment needed to reach a storage place.
 */
public enum EquipmentUsed {
	MANUAL("storageplace.equipmentused.manual"),
	FORKLIFT("storageplace.equipmentused.forklift");

	private final String display;

	EquipmentUsed(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return display;
	}
}
