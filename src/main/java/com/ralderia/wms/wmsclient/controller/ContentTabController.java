/*
 * Contract for controllers of content tabs: setup with holder and tab, close check, metadata name.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;

public interface ContentTabController<T> {

    void init(TabHolder holder, ContentTab tab);
    boolean canBeClosed();
    String getModelMetadataName();

}
