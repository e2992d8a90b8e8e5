package com.ralderia.wms.wmsclient.model.barcodeprint;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Label of a storage unit (entity) sent to the print service; its code is printed as the barcode.
 */
public class PrintEntity {

    @JsonProperty("code")
    private String code;

    public void setCode(String code) {
        this.code = code;
    }
}
