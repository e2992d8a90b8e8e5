package com.ralderia.wms.wmsclient.device;

/**
 * Receives each weight sent by the {@link WeightScales}, on the JavaFX thread.
 */
public interface WeightScalesListener {
    void onWeightReceived(double weight);
}
