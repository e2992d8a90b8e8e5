/*
 * Builds the tab that lists product groups. It loads the product group list layout with the
 * translated resource bundle, makes that the content, applies a translated title and gives the tab
 * to the layout's controller. A dirty flag, true at start, and a deduplicated list of changed
 * object names record changes. refreshContent passes the names to the controller, then clears the
 * list and the flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ProductGroupListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ProductGroupListForm extends ContentTab implements ContentContainer {
    /**
     * Shared identifier that getUUID supplies to the ContentTab constructor.
     */
    private static final UUID uuid = java.util.UUID.fromString("eb1fb222-66ce-11ee-8c99-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }
    /**
     * True until refreshContent runs for the first time.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private ProductGroupListController controller;

    public ProductGroupListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Adds "productgroup" to the inherited objectNamesNeedRefreshing collection.
        objectNamesNeedRefreshing.add("productgroup");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/productgrouplist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("productgroup.list"));
        // The loader creates the controller during load, so this call has to follow it.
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
        // A second "productgroup" notification leaves the list unchanged.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // Names are handed over first and only then reset, so none are lost between two refreshes.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }

}
