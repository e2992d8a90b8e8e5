package com.ralderia.wms.common.model;

/**
 * Class of a selection address for regulatory replenishment: filled up to its maximum threshold or
 * to its minimum one. asString gives the code the list filters carry.
 */
public enum ProductSelectionAddressClass {
    TOMAX("TOMAX", "productselectionaddress.class.tomax"),
    TOMIN("TOMIN", "productselectionaddress.class.tomin");

    private final String value;
    private final String display;

    ProductSelectionAddressClass(String value, String display) {
        this.value = value;
        this.display = display;
    }

    public String asString() {
        return this.value;
    }

    public String getDisplay() {
        return this.display;
    }
}
