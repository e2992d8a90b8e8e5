package com.ralderia.wms.wmsclient.model.barcodeprint;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Weight label sent to the print service. The weight is the text read from the scales, passed on
 * unparsed.
 */
public class WeightLabel {

    @JsonProperty("weight")
    private String weight;

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
