/*
 * Builds the comparison-of-balances report tab. It registers the affiliate, warehouse and product
 * object names, loads reportscomparisonofbalances.fxml with the translation bundle, installs the
 * loaded node as content and passes the tab to the controller's init. Pending changes are tracked
 * with a dirty flag and a duplicate-free name list, which refreshContent forwards to the
 * controller and then resets.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ReportsComparisonOfBalancesListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ReportsComparisonOfBalancesListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier that getUUID returns for the ContentTab constructor.
     */
    private static final UUID uuid = UUID.fromString("8cc80536-bc80-11ef-9cd2-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so the first check of isDataChanged reports pending data.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private ReportsComparisonOfBalancesListController controller;

    public ReportsComparisonOfBalancesListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("product");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/reportscomparisonofbalances.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // When a tree item is given, the title is its value's toString, so that value must be
        // non-null.
        if(treeItem != null) {
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate(""));
        }
        // The controller is available only after load() has run, and init receives both the tab
        // holder and this tab.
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
        // Names stay unique here; calling addChangedObjectName("product") twice leaves one entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The same list instance is passed to the controller, so the list is cleared only after
        // the call returns.
        controller.refreshContent(changedObjectNames);

        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Barcode scans are ignored by this tab.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
