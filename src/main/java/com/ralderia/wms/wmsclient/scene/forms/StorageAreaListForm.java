/*
 * Builds the tab for the storage area list by loading storagearealist.fxml, setting the resulting
 * node as content and initialising its controller with the holder and this tab. The constructor
 * registers nine object names the tab depends on. Changed names are collected without duplicates
 * and delivered to the controller by refreshContent, which then marks the tab unchanged and
 * empties the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.StorageAreaListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class StorageAreaListForm extends ContentTab implements ContentContainer {
    /**
     * Static, fixed identifier passed to ContentTab's constructor and exposed through getUUID.
     */
    private static final UUID uuid = UUID.fromString("6274201a-a190-4008-8e59-720bc4fb0bc1");
    public static UUID getUUID(){
        return uuid;
    }

    /**
     * Starts true, so the tab shows as changed until it is refreshed once.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private StorageAreaListController controller;
    public StorageAreaListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Nine names covering affiliates, warehouses, areas, places, employees, area links,
        // assignments and tasks are added to the inherited collection.
        this.objectNamesNeedRefreshing.add("affiliate");
        this.objectNamesNeedRefreshing.add("warehouse");
        this.objectNamesNeedRefreshing.add("storagearea");
        this.objectNamesNeedRefreshing.add("storageplace");
        this.objectNamesNeedRefreshing.add("employee");
        this.objectNamesNeedRefreshing.add("docordertypestoragearea");
        this.objectNamesNeedRefreshing.add("productgroupstoragearea");
        this.objectNamesNeedRefreshing.add("assignment");
        this.objectNamesNeedRefreshing.add("task");
        // The translation bundle supplies the FXML's resource keys.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/storagearealist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        this.setText(Translation.translate("storagearea.list"));
        // The controller exists only after load(); init is called after content and title are set.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void addChangedObjectName(String objectName) {
        // Duplicate names are dropped, so each name appears at most once per refresh cycle.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller is handed the live list, which is cleared afterwards, so the call must
        // come before clear.
        this.controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
