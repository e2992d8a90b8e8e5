/*
 * Builds the reserve requests list tab. It registers seventeen object names in the inherited
 * objectNamesNeedRefreshing, loads reserverequestslist.fxml with the translation bundle, installs
 * the loaded node as content and passes the tab to the controller's init. The title comes from the
 * tree item when one is given. A dirty flag and a duplicate-free list of changed names are filled
 * between refreshes, and refreshContent hands the list to the controller and then resets both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ReserveRequestsListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ReserveRequestsListForm extends ContentTab implements ContentContainer {
    /**
     * Public, so callers can read the identifier directly as well as through getUUID, which
     * returns the same value.
     */
    public static final UUID uuid = UUID.fromString("68fdbb9c-8c07-4e26-9c82-c05e69f2f997");

    /**
     * Starts true, so the tab reports changed data until the first refreshContent or
     * setDataChanged(false).
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private ReserveRequestsListController controller;

    public static UUID getUUID() {
        return uuid;
    }

    public ReserveRequestsListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // All seventeen names are registered before the FXML is loaded and before controller.init
        // runs.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("staticroute");
        objectNamesNeedRefreshing.add("route");
        objectNamesNeedRefreshing.add("docordertype");
        objectNamesNeedRefreshing.add("sptype");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("controllistitem");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_invoice_inventory");
        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/reserverequestslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // With a tree item, the title is its value's toString, so that value must not be null.
        if(treeItem != null) {
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate(""));
        }
        // The controller exists only after load(), and its init receives the tab holder and this
        // tab.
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
        // The contains check stops repeats, so reporting "route" twice stores it once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller gets the live list, so the clear below must follow the call.
        controller.refreshContent(changedObjectNames);

        // Both the flag and the list are reset only after the controller has handled the
        // accumulated names.
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Scanned barcodes are ignored here.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
