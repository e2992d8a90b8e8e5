/*
 * Shows the goods-to-warehouse-location link list as a tab. The constructor registers the object
 * names that should mark this tab stale, loads the FXML layout with the translation bundle, sets
 * the title and passes itself to the controller. After that, addChangedObjectName collects changed
 * names, and refreshContent hands them to the controller, then resets the flag and clears the
 * list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.LinkingGoodsToWarehouseLocationsListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class LinkingGoodsToWarehouseLocationsListForm extends ContentTab implements ContentContainer {
    private LinkingGoodsToWarehouseLocationsListController controller;
    private TreeItem treeItem;
    /**
     * Starts true, so a new tab counts as stale until refreshContent first runs.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("b353b3e0-cd43-4cb1-9627-4eb0398f8111");

    public static UUID getUUID() {
        return uuid;
    }

    public LinkingGoodsToWarehouseLocationsListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;

        // Appends to the inherited list the object names this list depends on.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/linkinggodstowarehouselocationslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // With a tree item, the title is its value's toString; otherwise the translated list title
        // is used.
        if (treeItem != null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("productlinkinggoodstowarehouse.list"));
        }

        // The controller exists only after load has run, so it is fetched and initialized last.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if (treeItem != null) {
            return treeItem.getValue().toString();
        }
        return Translation.translate("productlinkinggoodstowarehouse.list");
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
    public void onBarcodeScanned(String barcode) {
    }

    @Override
    public void addChangedObjectName(String objectName) {
        // Skips duplicates: recording "product" twice leaves one entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller receives this same list object, so the list is cleared only after the
        // call; clearing first would pass an empty list.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
