/*
 * Builds the tab that lists addition document orders for activation. It loads the shared
 * intrawarehouse list layout and its controller, then sets the operation type before init. Changed
 * object names are collected without duplicates until refreshContent hands them to the controller
 * and resets both the flag and the list. Barcode scans are forwarded to the controller unchanged.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ActivateDocOrderIntrawarehouseListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ActivateDocOrderAdditionListForm extends ContentTab implements ContentContainer {
    private ActivateDocOrderIntrawarehouseListController controller;
    private TreeItem treeItem;
    /**
     * Starts true, so a freshly built tab counts as changed until refreshContent clears it.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Fixed identity of this tab type, passed to ContentTab and readable through getUUID without
     * an instance.
     */
    private static final UUID uuid = UUID.fromString("b650315a-a5a4-11ef-b864-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }

    public ActivateDocOrderAdditionListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Registers the watched names in the inherited objectNamesNeedRefreshing collection. The
        // writing-off form registers docorder_writingoff instead and the same other five.
        objectNamesNeedRefreshing.add("docorder_addition");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("task");
        // Passing Translation.getBundle() lets the FXML resolve its localized text keys during
        // load.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/activatedocorderintrawarehouselist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        if (treeItem != null) {
            // The tree item's value gives the title; with no tree item the translated
            // docorder.list key is used, as getTabText also does.
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("docorder.list"));
        }

        // The controller comes from the loader, so it exists only after load() above has run.
        controller = fxmlLoader.getController();
        // Set before init. The writing-off form uses OPERATION_TYPE_WRITINGOFF with the same
        // controller class.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_ADDITION);
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if (treeItem != null) {
            return treeItem.getValue().toString();
        } else {
            return Translation.translate("docorder.list");
        }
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
        // Duplicates are dropped: reporting product twice leaves a single product entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list object passed here is emptied right after the call, so its names are only
        // guaranteed present while the controller's refreshContent runs.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        controller.onBarcodeScanned(barcode);
    }
}
