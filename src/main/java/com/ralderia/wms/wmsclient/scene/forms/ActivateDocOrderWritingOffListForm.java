/*
 * Builds the tab that lists writing-off document orders for activation, using the intrawarehouse
 * list layout and controller class it shares with the addition list. The operation type is set on
 * the controller before init. Changed object names are gathered without duplicates until
 * refreshContent passes them on and clears them along with the changed flag. Scanned barcodes are
 * passed through to the controller.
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

public class ActivateDocOrderWritingOffListForm extends ContentTab implements ContentContainer {
    private ActivateDocOrderIntrawarehouseListController controller;
    private TreeItem treeItem;
    /**
     * Begins as true, so the tab counts as changed until its first refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Fixed identity of this tab type, given to ContentTab and returned by the static getUUID.
     */
    private static final UUID uuid = UUID.fromString("bcd94310-a101-11ef-b864-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }

    public ActivateDocOrderWritingOffListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Six watched names. The addition list differs only in registering docorder_addition
        // instead of docorder_writingoff.
        objectNamesNeedRefreshing.add("docorder_writingoff");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("task");
        // The translation bundle is supplied so that localized keys in the layout resolve while it
        // loads.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/activatedocorderintrawarehouselist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        if (treeItem != null) {
            setText(treeItem.getValue().toString());
        } else {
            // With no tree item the translated docorder.list key becomes the title, the same text
            // getTabText returns.
            setText(Translation.translate("docorder.list"));
        }

        // The controller instance exists only after load() above, because the loader creates it.
        controller = fxmlLoader.getController();
        // Set before init. The addition list uses OPERATION_TYPE_ADDITION with the same
        // controller class.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_WRITINGOFF);
        // The holder and this form are passed to init after the operation type is set.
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
        // The containment check keeps each name once, so two product reports yield one entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The live list is handed over and then emptied, so its names are only guaranteed while
        // the controller call runs.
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
