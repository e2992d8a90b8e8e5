package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Row of a shipment report. No screen reads its fields yet, so they are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderShipmentReportItem {
}
