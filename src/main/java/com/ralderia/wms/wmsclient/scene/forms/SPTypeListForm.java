/*
 * Builds the tab for the sptype list by loading sptypelist.fxml with the translation bundle,
 * setting the loaded node as the tab content and passing the tab to the FXML controller. The tab
 * also tracks changes: callers record changed object names, and refreshContent hands the collected
 * names to the controller and then resets the dirty state.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.SPTypeListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class SPTypeListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier passed to ContentTab's constructor. Because it is static, getUUID returns
     * it without needing an instance.
     */
    private static final UUID uuid = UUID.fromString("3e5b3e34-6292-11ee-8c99-0242ac120002");
    public static UUID getUUID(){
        return uuid;
    }
    /**
     * Starts true, so a new tab reports itself as changed until its first refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private SPTypeListController controller;
    public SPTypeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Adds sptype to the inherited objectNamesNeedRefreshing collection as the only object
        // name this tab registers.
        this.objectNamesNeedRefreshing.add("sptype");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/sptypelist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        this.setText(Translation.translate("sptype.list"));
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
        // Skips duplicates, so recording sptype twice before a refresh leaves a single entry.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller receives this same list object, so the list must be cleared only after
        // the call; clearing first would hand it an empty list.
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
