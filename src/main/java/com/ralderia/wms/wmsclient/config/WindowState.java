package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Size of the main window saved in the "window_state" node of the settings. A width or height of
 * zero means no size was saved yet.
 */
public class WindowState {

    @JsonProperty("width")
    private double width;

    @JsonProperty("height")
    private double height;

    @JsonProperty("maximized")
    private boolean maximized;

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    @Override
    public String toString() {
        return "WindowState{width=" + width + ", height=" + height + ", maximized=" + maximized + '}';
    }
}
