/*
 * Builds the write-off history list tab. It watches six object names, covering write-off documents
 * and invoices, warehouses, affiliates, tare types and tasks. The constructor loads the FXML and
 * takes its title from the tree item, or from the translated "configurationhistory.list" key when
 * there is no tree item. It then calls the controller's init with the tab holder and itself.
 * Changed names collect until refreshContent sends them to the controller and resets the list and
 * the dataChanged flag. Barcodes are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.HistoryWritingOffListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class HistoryWritingOffListForm extends ContentTab implements ContentContainer {

    private HistoryWritingOffListController controller;
    /**
     * Stored so that getTabText can reproduce the constructor's title.
     */
    private TreeItem treeItem;
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Fixed identity of this tab type, reaching super through the static getUUID.
     */
    private static final UUID uuid = UUID.fromString("d5194529-6892-453d-9237-c96838e72c5f");

    public static UUID getUUID() {
        return uuid;
    }

    public HistoryWritingOffListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;

        objectNamesNeedRefreshing.add("docorder_invoice_writingoff");
        objectNamesNeedRefreshing.add("docorder_writingoff");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/historywritingofflist.fxml"), Translation.getBundle());
        Parent p = null;

        try {
            // If load throws IOException, the trace is printed and p stays null.
            p = fxmlLoader.load();

        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // A null tree item falls back to the translated "configurationhistory.list" text.
        if (treeItem != null)
            setText(treeItem.getValue().toString());
        else
            setText(Translation.translate("configurationhistory.list"));

        // Read after load, because FXMLLoader creates the controller while loading.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    /**
     * Uses the same rule as the constructor, so this text matches the tab's title.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("configurationhistory.list");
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
        // Repeated names are ignored, so each one reaches the controller once per refresh.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // Reset only after the controller call, because the controller is handed this same list.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        // Passes each scanned barcode directly to the controller.
        controller.onBarcodeScanned(barcode);
    }
}
