/*
 * Shows the tare movement history list as a tab. The constructor registers the object names whose
 * change should mark the tab stale, loads the FXML layout with the translation bundle, sets a
 * title and initializes the FXML controller with the holder and this form. Changed names are
 * gathered without duplicates and passed to the controller by refreshContent, which then resets
 * the flag and empties the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.MovementHistoryTareListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class MovementHistoryTareListForm extends ContentTab implements ContentContainer {
    private MovementHistoryTareListController controller;
    private TreeItem treeItem;
    /**
     * Initially true, so the tab needs a refresh until refreshContent has run once.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("c810957a-5cd7-4258-acf7-eb70691ed4cb");

    public static UUID getUUID() {
        return uuid;
    }

    public MovementHistoryTareListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;

        // Appends seven object names to the inherited list that this tab depends on.
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("picklisttareitem");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("assignment");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/movementhistorytarelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // Without a tree item, the tab uses the translated "movementhistory.list" title, the same
        // key the movement history form uses.
        if (treeItem != null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("movementhistory.list"));
        }

        // The loader creates the controller during load, so it is fetched only afterwards.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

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
        // Duplicates are skipped, so each name appears once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Clearing follows the controller call because the controller receives this same list
        // object.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
