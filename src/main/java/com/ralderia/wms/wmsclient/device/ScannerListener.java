package com.ralderia.wms.wmsclient.device;

/**
 * Receives each barcode read by the {@link Scanner}, on the JavaFX thread.
 */
public interface ScannerListener {
    void onBarcodeScanned(String barcode);
}
