/*
 * Builds the expiration dates tab and registers ten object names in the inherited refresh
 * collection. These cover affiliates, warehouses, products, storage areas, tasks, assignments,
 * income and expense invoices, and corrections. The tree item the form is opened from is kept, so
 * it can title the tab both at construction and through getTabText. The controller is initialised
 * with the tab holder and this form. After that, changed names are buffered without repeats and
 * handed to the controller as a batch by refreshContent.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ViewExpirationDatesListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ViewExpirationDatesListForm extends ContentTab implements ContentContainer {

    private ViewExpirationDatesListController controller;

    /**
     * Null when no tree node opened this form; both title paths check for that.
     */
    private TreeItem treeItem;

    /**
     * A new form begins as changed, so it counts as out of date until it has been refreshed once.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("f325d04c-8c9b-40ba-9f26-00d5e8296682");
    public static UUID getUUID() {
        return uuid;
    }

    public ViewExpirationDatesListForm(TabHolder contentHolder, TreeItem treeItem) {
        // Must come first in the constructor; the tree item also goes to ContentTab.
        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("correction");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/expirationdateslist.fxml"),
                Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // A tree item whose value prints as some label gives that label as the title; a null tree
        // item falls back to the translated "viewexpirationdates.list" text.
        if (treeItem != null)
            setText(treeItem.getValue().toString());
        else {
            setText(Translation.translate("viewexpirationdates.list"));
        }

        this.controller = (ViewExpirationDatesListController) fxmlLoader.getController();
        this.controller.init(contentHolder, this);
    }

    /**
     * Same rule as the constructor's title, worked out afresh on each call.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();

        return Translation.translate("viewexpirationdates.list");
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
        // A name that is already pending is not added again, so the controller sees each name once
        // per refresh.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The list is emptied in place after this call, so the controller should copy anything it
        // keeps.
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

    }

}
