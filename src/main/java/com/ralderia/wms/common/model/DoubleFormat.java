/*
 * Holds shared numeric constants, among them a format pattern with grouping and three decimals.
 */
package com.ralderia.wms.common.model;

public class DoubleFormat {

    public static final String Format = "%,.3f";
    public static final double PrecisionPositions = 3;
    public static final double e = 0.000001;
}
