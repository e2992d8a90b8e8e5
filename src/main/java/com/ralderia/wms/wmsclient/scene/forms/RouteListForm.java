/*
 * Builds the route list tab. It registers ten object names in the inherited
 * objectNamesNeedRefreshing, loads routelist.fxml with the translation bundle, installs the loaded
 * node as content and binds the FXML controller to this tab. The title comes from the tree item's
 * value when an item is given and from the "route.list" key otherwise, and getTabText repeats that
 * choice on demand. Changes accumulate in a dirty flag and a duplicate-free name list until
 * refreshContent passes the list to the controller and resets both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.RouteListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class RouteListForm extends ContentTab implements ContentContainer {
    private RouteListController controller;
    /**
     * Stored so getTabText can compute the title again later; it is null when no tree item was
     * supplied.
     */
    private TreeItem treeItem;
    /**
     * Starts true, so the tab counts as changed until its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("e5feafba-d35a-11ef-9cd2-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public RouteListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;

        // All ten names are added before the FXML is loaded and before controller.init runs.
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("person");
        objectNamesNeedRefreshing.add("delivery_zone");
        objectNamesNeedRefreshing.add("vehicle");
        objectNamesNeedRefreshing.add("route");
        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/routelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContent(p);
        // A non-null item supplies the title through its value's toString, so the value must be
        // non-null; otherwise the translated "route.list" text is used.
        if(treeItem != null) {
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate("route.list"));
        }
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    /**
     * The title is recomputed on each call from the stored item, so it reflects the item's current
     * value rather than the text set at construction.
     */
    public String getTabText() {
        if(treeItem != null) {
            return treeItem.getValue().toString();
        }
        else {
            return Translation.translate("route.list");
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
        // The contains check keeps entries unique, so "vehicle" reported twice appears once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list object is shared with the controller call, so it is cleared only afterwards.
        controller.refreshContent(changedObjectNames);

        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * This tab ignores scanned barcodes.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
