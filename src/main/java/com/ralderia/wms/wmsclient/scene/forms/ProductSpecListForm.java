/*
 * Builds the tab that lists product specifications. It reuses the product list layout and
 * ProductListController, the same pair that ProductListForm uses, but registers the product, unit,
 * product group and product spec object names. It also sets the product type to "S" before init.
 * The tab title and getTabText both come from the translated "productspec.list" key. A dirty flag
 * and a deduplicated list of changed names collect changes until refreshContent passes them to the
 * controller and resets them.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ProductListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ProductSpecListForm extends ContentTab implements ContentContainer {
    private ProductListController controller;
    /**
     * Identifier distinct from ProductListForm's, so the two tabs built on the same layout stay
     * separate.
     */
    private static final UUID uuid = java.util.UUID.fromString("35700be4-879d-11ee-b9d1-0242ac120002");
    /**
     * Starts true, so the tab reports changed data before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    public static UUID getUUID() {
        return uuid;
    }

    public ProductSpecListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("unit");
        objectNamesNeedRefreshing.add("productgroup");

        objectNamesNeedRefreshing.add("productspec");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/productlist.fxml"), Translation.getBundle());

        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("productspec.list"));
        // Fetched after load, because the loader creates the controller during it.
        controller = fxmlLoader.getController();
        // Set before init, which then runs with the type code already assigned.
        controller.setProductType("S");
        controller.init(contentHolder, this);
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }

    public String getTabText() {
        return Translation.translate("productspec.list");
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
        // Keeps one entry per name, so "productspec" reported twice is stored once.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The accumulated names are handed to the controller before being cleared along with the
        // flag.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }


}
