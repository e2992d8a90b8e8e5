/*
 * Builds the retail warehouse list tab. It registers the affiliate, retailwarehouse and
 * staticroute object names, loads retailwarehouselist.fxml with the translation bundle, sets the
 * loaded node as content and gives the tab a fixed translated title whether or not a tree item is
 * passed. The FXML controller is initialised with the tab, and a dirty flag plus a duplicate-free
 * list of changed names are forwarded to it and reset by refreshContent.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.RetailWarehouseListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class RetailWarehouseListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier that getUUID returns for the ContentTab constructor.
     */
    private static final UUID uuid = UUID.fromString("4691426c-507b-4242-8639-49640f555977");

    /**
     * Starts true, so isDataChanged reports true before any refresh has run.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private RetailWarehouseListController controller;

    public static UUID getUUID() {
        return uuid;
    }

    public RetailWarehouseListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // These three names are registered before loading, so they are present when
        // controller.init runs.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("retailwarehouse");
        objectNamesNeedRefreshing.add("staticroute");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/retailwarehouselist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // The title always comes from the "retailwarehouse.list" key; the tree item only goes to
        // the superclass.
        setText(Translation.translate("retailwarehouse.list"));
        // The controller is read after load(), which is when FXMLLoader creates it.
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
        // Names stay unique; "staticroute" reported twice is stored once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller receives this same list, so the list is cleared only after the call
        // returns.
        controller.refreshContent(changedObjectNames);

        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Barcode scans have no effect on this tab.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
