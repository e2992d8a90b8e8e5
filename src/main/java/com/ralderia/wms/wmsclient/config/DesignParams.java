package com.ralderia.wms.wmsclient.config;

/**
 * Shared style constants. Colour strings use the rgba form with four components, the last being 1; sizes and
 * paddings are plain doubles.
 */
public class DesignParams {
    public static final String MainWindowBackgroundColor = "rgba(48, 66, 106, 1)";
    public static final String BtnPrimaryHoverBackgroundColor = "rgba(79, 107, 174, 1)";
    public static final String TooltipBackgroundColor = "rgba(255, 250, 227, 1)";
    public static final String TooltipTextColor = "black";
    public static final String TooltipFontWeight = "normal";
    public static final double TooltipFontSize = 12.0;
    public static final String TableRowFontFamily = "Verdana";
    public static final double TableRowFontSize = 12.0;
    public static final double TableRowLeftPadding = 5.6;
    public static final double TableRowRightPadding = 5.6;


}
