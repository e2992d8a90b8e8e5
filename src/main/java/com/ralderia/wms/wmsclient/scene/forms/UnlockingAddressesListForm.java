/*
 * Builds the unlocking addresses list tab, which registers a wider set of object names, among them
 * inventory orders, warehouses, storage places, products, employees and tasks. The constructor
 * stores the tree item, loads the FXML view and controller, and titles the tab from the tree item
 * or a translated default. It then initialises the controller with itself. getTabText repeats that
 * title rule on demand. Changed names build up without repeats until refreshContent hands them to
 * the controller and resets the flag and the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.UnlockingAddressesListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class UnlockingAddressesListForm extends ContentTab implements ContentContainer {

    private UnlockingAddressesListController controller;

    /**
     * Kept so getTabText can rebuild the title later; it is null when the form is opened without a
     * tree node.
     */
    private TreeItem treeItem;

    /**
     * True on creation, so the form counts as out of date before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("22af3ca4-1452-11ef-9262-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }

    public UnlockingAddressesListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // Registers these nine object names in objectNamesNeedRefreshing, which is inherited from
        // ContentTab.
        objectNamesNeedRefreshing.add("docorder_inventory");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("nomenclaturegroup");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/unlockingaddresseslist.fxml"),
                Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // With a tree item, the title is the string form of its value; otherwise it is the
        // translated "unlockingaddresses.list" text.
        if (treeItem != null)
            setText(treeItem.getValue().toString());
        else {
            setText(Translation.translate("unlockingaddresses.list"));
        }

        this.controller = (UnlockingAddressesListController) fxmlLoader.getController();
        this.controller.init(contentHolder, this);
    }

    /**
     * Follows the same rule as the constructor's title, so both give the same text for the same
     * tree item.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();

        return Translation.translate("unlockingaddresses.list");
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
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The controller gets the names first; clearing afterwards empties that same list object.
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
