/*
 * Adds a product code to a weight barcode pattern for export, copying the pattern's data through
 * the parent copy constructor, and offers the packing number as a read-only value left out of
 * JSON.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class WeightEANExport extends WeightEAN {

    public static final String METADATA_NAME = "weight_ean_export";

    @JsonProperty("product_code")
    private String productCode;

    public WeightEANExport() {
    }

    public WeightEANExport(String productCode, WeightEAN src) {
        // A null src leaves the parent fields at their defaults, but the product code is still
        // set.
        super(src);
        this.productCode = productCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    @JsonIgnore
    public Integer getPackingNumber() {
        if (getPackingType() != null) {
            return getPackingType().getNumber();
        }
        return null;
    }
}
