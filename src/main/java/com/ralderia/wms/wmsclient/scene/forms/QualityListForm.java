/*
 * Builds the tab that shows the quality list. It loads qualitylist.fxml with the translation
 * bundle, installs the loaded node as the tab content, titles the tab from the "quality.list" key
 * and hands the tab to the FXML controller through init. Pending changes are tracked with a dirty
 * flag and a duplicate-free list of changed object names, which refreshContent passes to the
 * controller before resetting both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.QualityListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class QualityListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier that getUUID returns and the constructor hands to ContentTab.
     */
    private static final UUID uuid = UUID.fromString("8c56e7c9-14e9-4584-b1f2-424d5e10c604");
    private final QualityListController controller;

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so isDataChanged reports true until refreshContent or setDataChanged(false)
     * runs.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    public QualityListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/qualitylist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("quality.list"));

        // Only "quality" is added to the inherited objectNamesNeedRefreshing collection, and it is
        // added before controller.init runs.
        objectNamesNeedRefreshing.add("quality");

        // The controller is read only after load(), because FXMLLoader creates and sets it during
        // loading.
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
        // The contains check keeps names unique, so adding "quality" twice leaves a single entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller receives this same list object, so the list is cleared only after the
        // call; clearing it first would hand over an empty list.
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
