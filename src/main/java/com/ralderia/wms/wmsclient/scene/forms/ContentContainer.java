/*
 * Contract for tabs that gather changed object names and refresh on demand.
 */
package com.ralderia.wms.wmsclient.scene.forms;

public interface ContentContainer {
    void refreshContent();
    boolean isDataChanged();
    void setDataChanged(boolean dataChanged);
    void addChangedObjectName(String objectName);
}
