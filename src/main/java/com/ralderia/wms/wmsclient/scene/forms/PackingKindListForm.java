/*
 * Shows the packing kind list as a tab under a fixed translated title. The constructor registers
 * one object name for refreshing, loads the FXML layout with the translation bundle and
 * initializes the controller with the holder and this form. refreshContent then forwards the
 * collected changed names to the controller and resets the flag and the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.PackingKindListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class PackingKindListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier, identical for every instance, passed to the superclass through getUUID.
     */
    private static final UUID uuid = UUID.fromString("33c6467c-857d-11ee-b9d1-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * True at first, so the tab is stale until refreshContent runs.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private PackingKindListController controller;

    public PackingKindListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        objectNamesNeedRefreshing.add("packingkind");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/packingkindlist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // No tree-item title here; the translated key is always used.
        setText(Translation.translate("packingkind.list"));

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
    public void onBarcodeScanned(String barcode) {
    }

    @Override
    public void addChangedObjectName(String objectName) {
        // Records each name once; repeats are dropped.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Cleared after the controller call, since the controller receives this same list object.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
