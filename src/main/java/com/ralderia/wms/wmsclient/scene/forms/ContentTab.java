/*
 * Base class for the client's content tabs. It holds a fixed tab id, the navigation tree item the
 * tab was opened from, and a mutable set of object names that subclasses fill in their
 * constructors. Each subclass supplies the controller that getModelMetadataName delegates to, and
 * decides how barcode scans are handled.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;

public abstract  class ContentTab extends Tab{
    private final UUID tabId;
    private final TreeItem treeItem;
    /**
     * Initialised before any subclass constructor body runs, so subclasses can add names directly.
     * The getter hands out this live set, and the setter replaces it outright.
     */
    protected Set<String> objectNamesNeedRefreshing = new HashSet<>();

    public ContentTab(UUID tabId, TreeItem treeItem) {
        this.tabId = tabId;
        this.treeItem = treeItem;
    }

    public UUID getTabId() {
        return tabId;
    }

    public TreeItem getTreeItem() {
        return treeItem;
    }

    public Set<String> getObjectNamesNeedRefreshing() {
        return objectNamesNeedRefreshing;
    }
    public void setObjectNamesNeedRefreshing(Set<String> objectNamesNeedRefreshing) {
        this.objectNamesNeedRefreshing = objectNamesNeedRefreshing;
    }

    /**
     * Works only once getController returns non-null, which in the subclasses happens after their
     * constructor assigns the controller.
     */
    public String getModelMetadataName(){
        return getController().getModelMetadataName();
    }

    public  abstract ContentTabController getController();
    public  abstract void onBarcodeScanned (String barcode);
}
