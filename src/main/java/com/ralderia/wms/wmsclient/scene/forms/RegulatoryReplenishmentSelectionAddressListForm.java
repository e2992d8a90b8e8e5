/*
 * Builds a tab by loading a regulatory replenishment address-selection layout from FXML with the
 * translation bundle, titling it, and wiring the loaded controller to the tab and its holder. The
 * constructor registers the object names whose changes concern this tab. Changed names are
 * collected without duplicates through addChangedObjectName, and refreshContent hands them to the
 * controller, then resets the changed flag and empties the list. Whether the tab may close is left
 * to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.RegulatoryReplenishmentSelectionAddressListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class RegulatoryReplenishmentSelectionAddressListForm extends ContentTab implements ContentContainer {
    private RegulatoryReplenishmentSelectionAddressListController controller;
    /**
     * Kept so getTabText can rebuild the same title the constructor set.
     */
    private TreeItem treeItem;
    /**
     * Starts true so the tab counts as changed before its first refresh; refreshContent sets it
     * back to false.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("aaf5f654-42e8-11f1-8de9-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }

    public RegulatoryReplenishmentSelectionAddressListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // Changes to objects with these names should trigger a refresh; they are stored in the
        // inherited objectNamesNeedRefreshing collection.
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("task");

        // If loading throws IOException, the stack trace is printed and content stays null.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/regulatoryreplenishmentselectionaddresslist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContent(content);

        // When the tab was opened from a tree node, the title is that node's value as text; with
        // no node, the translated menu key is used.
        if (treeItem != null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("menu.warehousemovements.regulatoryreplenishmentselectionaddress"));
        }

        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    /**
     * Applies the constructor's title rule again, reading the tree item's current value on each
     * call.
     */
    public String getTabText() {
        if (treeItem != null) {
            return treeItem.getValue().toString();
        }
        return Translation.translate("menu.warehousemovements.regulatoryreplenishmentselectionaddress");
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
        // Duplicates are skipped, so a name reported several times reaches the controller once.
        if (!changedObjectNames.contains(objectName)) {
            this.changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list is cleared only after this call, so the controller sees every name gathered
        // since the last refresh.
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

    /**
     * The decision is delegated entirely to the controller.
     */
    public boolean canBeClosed(){
        return controller.canBeClosed();
    }
}
