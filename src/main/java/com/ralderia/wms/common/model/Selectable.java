/*
 * Lets a model object carry a checked or unchecked selection flag.
 */
package com.ralderia.wms.common.model;

public interface Selectable {
    boolean isSelected();

    void setSelected(boolean selected);
}
