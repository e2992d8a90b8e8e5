/*
 * Extends a pick list item with the selection address it draws from, and exposes that address's
 * quantities, thresholds and dynamic-max flag as flat getters. Only the address object itself is
 * serialized, under product_selection_address; the derived getters are ignored by Jackson, so they
 * add no extra JSON properties.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PickListItemProductSelectionAddress extends PickListItem {
    public static final String METADATA_NAME = "picklistitem_productselectionaddress";

    @JsonProperty("product_selection_address")
    private ProductSelectionAddress productSelectionAddress;

    public PickListItemProductSelectionAddress() {
    }

    /**
     * Copies only what the parent copy constructor copies; the selection address is left null and
     * must be set afterwards.
     */
    public PickListItemProductSelectionAddress(PickListItem src) {
        super(src);
    }

    public ProductSelectionAddress getProductSelectionAddress() {
        return productSelectionAddress;
    }

    public void setProductSelectionAddress(ProductSelectionAddress productSelectionAddress) {
        this.productSelectionAddress = productSelectionAddress;
    }

    /**
     * Each derived getter returns null when no address is attached, so a caller cannot tell a
     * missing address from a null value held on the address.
     */
    @JsonIgnore
    public Double getSelectionAddressProductQuantity() {
        if (productSelectionAddress == null) {
            return null;
        }
        return productSelectionAddress.getProductQuantity();
    }

    @JsonIgnore
    public Double getSelectionAddressPickListItemOutQuantity() {
        if (productSelectionAddress == null) {
            return null;
        }
        return productSelectionAddress.getPickListItemOutQuantity();
    }

    @JsonIgnore
    public Double getMinThreshold() {
        if (productSelectionAddress == null) {
            return null;
        }
        return productSelectionAddress.getMinThreshold();
    }

    @JsonIgnore
    public Double getMaxThreshold() {
        if (productSelectionAddress == null) {
            return null;
        }
        return productSelectionAddress.getMaxThreshold();
    }

    @JsonIgnore
    public Boolean isDynamicCalcMaxThreshold() {
        if (productSelectionAddress == null) {
            return null;
        }
        return productSelectionAddress.getDynamicCalcMaxThreshold();
    }

}
