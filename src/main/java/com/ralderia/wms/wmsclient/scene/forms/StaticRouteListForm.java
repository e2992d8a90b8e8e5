/*
 * Builds the tab for the static route list by loading staticroutelist.fxml with the translation
 * bundle, setting it as the tab content and initialising the controller with this tab. It records
 * which object names have changed and passes them to the controller in one refreshContent call,
 * after which the tab counts as unchanged.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.StaticRouteListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class StaticRouteListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier for this tab kind, passed to ContentTab and returned by the static getUUID.
     */
    private static final UUID uuid = UUID.fromString("ba2e428e-5e25-4a0a-9af0-687fda760077");
    public static UUID getUUID(){
        return uuid;
    }
    /**
     * Begins true, so the tab is treated as changed before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private StaticRouteListController controller;

    public StaticRouteListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Registers staticroute as the only object name this tab adds to
        // objectNamesNeedRefreshing.
        this.objectNamesNeedRefreshing.add("staticroute");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/staticroutelist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        this.setText(Translation.translate("staticroute.list"));
        // Taken after load(), because the loader creates the controller while loading.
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
        // Keeps the list free of repeats; adding staticroute three times stores it once.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller gets the same list object that is cleared afterwards, so this call has to
        // come first.
        this.controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
