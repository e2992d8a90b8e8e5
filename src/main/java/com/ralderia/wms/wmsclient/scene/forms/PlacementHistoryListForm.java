/*
 * Builds the tab that shows placement history. The constructor adds eight object names to the
 * inherited objectNamesNeedRefreshing collection, loads the placement history layout with the
 * translated resource bundle, titles the tab and passes it to the layout's controller. The title
 * comes from the tree item's value when a tree item is given and from a translated default
 * otherwise, and getTabText repeats that rule. Changed object names are gathered without
 * duplicates until refreshContent passes them to the controller and resets them. Scanned barcodes
 * are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.PlacementHistoryListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class PlacementHistoryListForm extends ContentTab implements ContentContainer {
    private PlacementHistoryListController controller;
    /**
     * Kept locally so getTabText can rebuild the same title that the constructor chose.
     */
    private TreeItem treeItem;
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = java.util.UUID.fromString("acf808ac-a957-11ee-a506-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public PlacementHistoryListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Order documents, stock locations, partners, quality, products and tasks are all
        // registered, so changes to any of these kinds can concern this tab.
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_income");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/placementhistorylist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // With a tree item whose value prints as some label, that label becomes the title; with
        // null the translated "placementhistory.list" text is used instead.
        if(treeItem != null)
            setText(treeItem.getValue().toString());
        else
            setText(Translation.translate("placementhistory.list"));

        // Fetched after load because the loader creates the controller while reading the layout.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    /**
     * Applies the same null check as the constructor, so it returns the title the tab was given.
     */
    public String getTabText() {
        if(treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("placementhistory.list");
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
        // Skips names already recorded, so "product" arriving twice is stored once.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The accumulated names reach the controller before the flag is reset and the list is
        // cleared.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        // Passes the barcode straight to the controller without any handling of its own.
        controller.onBarcodeScanned(barcode);
    }
}
