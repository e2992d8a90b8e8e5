/*
 * Shows the nomenclature group list as a tab with a fixed translated title. The constructor
 * registers one object name for refreshing, loads the FXML layout with the translation bundle and
 * initializes the FXML controller with the holder and this form. Later, refreshContent passes the
 * collected changed names to the controller, then resets the flag and the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.NomenclatureGroupListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class NomenclatureGroupListForm extends ContentTab implements ContentContainer {
    private static final UUID uuid = UUID.fromString("48c2bc4e-8335-11ee-b962-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so the tab is stale until its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private NomenclatureGroupListController controller;

    public NomenclatureGroupListForm(TabHolder contentHolder, TreeItem treeItem) {
        // The tree item goes only to the superclass; the title here never comes from it.
        super(getUUID(), treeItem);

        objectNamesNeedRefreshing.add("nomenclaturegroup");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/nomenclaturegrouplist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("nomenclaturegroup.list"));

        // Fetched after load, since the loader creates the controller while loading.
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
        // Keeps each name once; a repeat call has no effect.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Cleared after the call because the controller receives this very list object.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
