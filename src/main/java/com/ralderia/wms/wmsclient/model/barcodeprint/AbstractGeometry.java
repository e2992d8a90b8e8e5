package com.ralderia.wms.wmsclient.model.barcodeprint;

/**
 * Base of the drawn elements of a print layout, such as Line.
 */
public abstract class AbstractGeometry {
}
