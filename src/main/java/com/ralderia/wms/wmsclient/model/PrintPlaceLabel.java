package com.ralderia.wms.wmsclient.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Label of a storage place sent to the print service: a caption naming the kind of label, the
 * place's name, and the number that is printed as its barcode.
 */
public class PrintPlaceLabel {

    @JsonProperty("type_name")
    private String typeName;

    @JsonProperty("name")
    private String name;

    @JsonProperty("number")
    private String number;

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
