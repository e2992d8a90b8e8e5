/*
 * Builds the tab that lists links between product groups and storage areas. The constructor adds
 * five object names to the inherited objectNamesNeedRefreshing collection and loads the matching
 * layout with the translated resource bundle. It then sets the content and a translated title and
 * hands the tab to the layout's controller. Changes are collected as a dirty flag plus a
 * deduplicated name list. refreshContent hands the list to the controller and then resets both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ProductGroupStorageAreaListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ProductGroupStorageAreaListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier passed to the ContentTab constructor via getUUID.
     */
    private static final UUID uuid = java.util.UUID.fromString("4aafd722-6782-11ee-8c99-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }
    /**
     * Starts true, so the tab counts as changed until its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private ProductGroupStorageAreaListController controller;

    public ProductGroupStorageAreaListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Product groups, affiliates, warehouses, storage areas and their link records are all
        // registered, because each of them appears in or shapes this list.
        objectNamesNeedRefreshing.add("productgroup");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("productgroupstoragearea");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/productgroupstoragearealist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("productgroupstoragearea.list"));
        // Available only once load has run, since the loader creates the controller then.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    @Override
    public void onBarcodeScanned(String barcode) {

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
        // Repeated names are dropped; for example "warehouse" then "warehouse" stores one entry.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The names gathered since the last refresh reach the controller before the list is
        // cleared and the flag is reset.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }

}
