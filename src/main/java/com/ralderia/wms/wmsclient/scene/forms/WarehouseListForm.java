/*
 * Provides the warehouse list tab: it loads warehouselist.fxml with translations, shows the
 * resulting view and sets a fixed translated title. It then initialises the controller with the
 * holder and itself. The tab registers affiliate, warehouse, storagearea and employee in the
 * inherited objectNamesNeedRefreshing. It keeps a changed flag plus a list of changed names
 * without repeats, and refreshContent flushes both into the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.WarehouseListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class WarehouseListForm extends ContentTab implements ContentContainer {

    /**
     * Fixed type identifier, the same for every instance, given to ContentTab.
     */
    private static final UUID uuid = UUID.fromString("28494160-615f-11ee-8c99-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so the tab needs a refresh before it counts as current.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private WarehouseListController controller;

    public WarehouseListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("employee");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/warehouselist.fxml"),
                Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Content is set before the controller is initialised, so the view is already attached to
        // the tab when init runs.
        setContent(p);

        setText(Translation.translate("warehouse.list"));

        this.controller = (WarehouseListController) fxmlLoader.getController();
        this.controller.init(contentHolder, this);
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
        // Adding "warehouse" twice between refreshes keeps a single entry.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The names go to the controller before the flag is cleared; if the call throws, the
        // pending state stays.
        controller.refreshContent(changedObjectNames);

        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        // Returns the concrete controller under its ContentTabController supertype.
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }

}
