/*
 * Builds the tare remainders report tab. It registers fifteen object names, which include taretype
 * and tarecorrection, in the inherited objectNamesNeedRefreshing, then loads
 * reportstareremainderslist.fxml with the translation bundle, sets the loaded node as content and
 * initialises the controller with this tab. Updates build up in a dirty flag and a duplicate-free
 * name list until refreshContent forwards the list to the controller and resets both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.TareRemaindersListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ReportsTareRemaindersListForm extends ContentTab implements ContentContainer {

    /**
     * Fixed identifier returned by getUUID and passed to ContentTab.
     */
    private static final UUID uuid = UUID.fromString("c024c03c-fd97-4429-a21e-c1302eb6db50");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so the tab reports changed data before any refresh has happened.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Typed as TareRemaindersListController and returned through the ContentTabController
     * interface by getController.
     */
    private TareRemaindersListController controller;

    public ReportsTareRemaindersListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // Registration happens before loading, so the names are in place when controller.init
        // runs.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("sptype");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("controllistitem");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_invoice_inventory");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("tarecorrection");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");

        // If load() throws IOException, the stack trace is printed and construction continues with
        // p still null.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/reportstareremainderslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // With a tree item, the title is the toString of the item's value, so the value must be
        // non-null.
        if(treeItem != null) {
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate(""));
        }
        // getController returns the controller that FXMLLoader created during load(), so this call
        // comes after loading.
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
        // Names are deduplicated; "tarecorrection" reported twice leaves one entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list is handed over as the same object and is emptied only after the controller
        // call.
        controller.refreshContent(changedObjectNames);

        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * This tab does nothing with scanned barcodes.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
