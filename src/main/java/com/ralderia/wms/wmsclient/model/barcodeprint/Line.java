/*
 * Barcode print layout element for a straight line from a start point to a finish point with a
 * stroke colour, mapped to snake_case JSON names.
 */
package com.ralderia.wms.wmsclient.model.barcodeprint;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Line extends AbstractGeometry {

    /**
     * Coordinates are boxed Float, so a field absent from the JSON stays null rather than 0, and
     * callers must handle null before unboxing.
     */
    @JsonProperty("start_x")
    private Float startX;

    @JsonProperty("start_y")
    private Float startY;

    @JsonProperty("finish_x")
    private Float finishX;

    @JsonProperty("finish_y")
    private Float finishY;

    @JsonProperty("stroke_color")
    private String strokeColor;

    public Float getStartX() {
        return startX;
    }

    public void setStartX(Float startX) {
        this.startX = startX;
    }

    public Float getStartY() {
        return startY;
    }

    public void setStartY(Float startY) {
        this.startY = startY;
    }

    public Float getFinishX() {
        return finishX;
    }

    public void setFinishX(Float finishX) {
        this.finishX = finishX;
    }

    public Float getFinishY() {
        return finishY;
    }

    public void setFinishY(Float finishY) {
        this.finishY = finishY;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }
}
