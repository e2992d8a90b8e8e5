/*
 * Shows the movement history list as a tab. Construction registers the object names whose change
 * should make this tab stale, loads the FXML layout with the translation bundle, picks a title and
 * gives the FXML controller the holder and this form. Changed names then accumulate without
 * duplicates until refreshContent passes them to the controller and resets both the flag and the
 * list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.MovementHistoryListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class MovementHistoryListForm extends ContentTab implements ContentContainer {
    private MovementHistoryListController controller;
    private TreeItem treeItem;
    /**
     * True from the start, so the tab counts as stale before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Constant identifier for every instance, handed to the superclass through getUUID.
     */
    private static final UUID uuid = UUID.fromString("dd3bff0c-078d-11ef-9262-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public MovementHistoryListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;

        // Appends eleven object names to the inherited list of names this tab depends on.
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

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/movementhistorylist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // A supplied tree item titles the tab with its value's toString; a null item falls back to
        // the translated title.
        if (treeItem != null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("movementhistory.list"));
        }

        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    /**
     * Applies the same title rule as the constructor, on each call.
     */
    public String getTabText() {
        if (treeItem != null) {
            return treeItem.getValue().toString();
        }
        return Translation.translate("movementhistory.list");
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
        // Adds a name only if it is not already recorded.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list is cleared after the controller call, because the controller is handed this
        // same list object.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
