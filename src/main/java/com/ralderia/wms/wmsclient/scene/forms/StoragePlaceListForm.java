/*
 * Builds the tab for the storage place list by loading storageplacelist.fxml, setting it as
 * content and giving the controller the holder and this tab. The constructor registers fourteen
 * object names, including several doc order and invoice kinds, and the tab builds its view and
 * controller once. Changed names accumulate without repeats until refreshContent sends them to the
 * controller, clears them and marks the tab unchanged.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.StoragePlaceListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class StoragePlaceListForm extends ContentTab implements ContentContainer {
    /**
     * Constant identifier handed to ContentTab and returned by getUUID without needing an
     * instance.
     */
    private static final UUID uuid = UUID.fromString("5b1a24ba-3162-49bb-99da-7154bfe62ea1");
    public static UUID getUUID(){
        return uuid;
    }
    /**
     * Set to true at construction, so the tab reads as changed before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private StoragePlaceListController controller;
    public StoragePlaceListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Fourteen object names go into the inherited collection: the place hierarchy, sptype,
        // pick list items, tasks, and income, expense and inventory doc orders and invoices.
        this.objectNamesNeedRefreshing.add("affiliate");
        this.objectNamesNeedRefreshing.add("warehouse");
        this.objectNamesNeedRefreshing.add("storagearea");
        this.objectNamesNeedRefreshing.add("sptype");
        this.objectNamesNeedRefreshing.add("storageplace");
        this.objectNamesNeedRefreshing.add("picklistitem");
        this.objectNamesNeedRefreshing.add("assignment");
        this.objectNamesNeedRefreshing.add("task");
        this.objectNamesNeedRefreshing.add("docorder_income");
        this.objectNamesNeedRefreshing.add("docorder_expense");
        this.objectNamesNeedRefreshing.add("docorder_inventory");
        this.objectNamesNeedRefreshing.add("docorder_invoice_income");
        this.objectNamesNeedRefreshing.add("docorder_invoice_expense");
        this.objectNamesNeedRefreshing.add("docorder_invoice_inventory");
        // The translation bundle serves as the loader's resources for localized FXML text.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/storageplacelist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        this.setText(Translation.translate("storageplace.list"));
        // The loader builds the controller during load(), so it is read only afterwards.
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
        // A name recorded again before a refresh is ignored, keeping one copy.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Passing the list before clearing it matters, because the controller receives this same
        // instance.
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
