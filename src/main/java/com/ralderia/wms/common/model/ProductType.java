package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Product type the server lists. No screen reads its fields yet, so they are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductType {
}
