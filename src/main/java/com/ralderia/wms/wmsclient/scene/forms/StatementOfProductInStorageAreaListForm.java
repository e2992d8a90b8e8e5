/*
 * Builds the tab for statements of products in storage areas by loading
 * statementofproductinstoragearealist.fxml and connecting its controller to this tab. The
 * constructor first registers the object names the tab depends on, then loads the view, sets the
 * title and initialises the controller. Changed names are gathered until refreshContent forwards
 * them and resets the tab to unchanged.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.StatementOfProductInStorageAreaListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class StatementOfProductInStorageAreaListForm extends ContentTab implements ContentContainer {
    /**
     * Static identifier handed to ContentTab; getUUID exposes it without an instance.
     */
    private static final UUID uuid = UUID.fromString("06d07b72-109d-11f0-9cd2-0242ac120002");
    public static UUID getUUID(){
        return uuid;
    }

    /**
     * Initially true, so the tab reads as changed until refreshContent runs once.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private StatementOfProductInStorageAreaListController controller;

    public StatementOfProductInStorageAreaListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Registers thirteen object names covering affiliates, warehouses, products, tasks, pick
        // list items and several invoice kinds.
        this.objectNamesNeedRefreshing.add("affiliate");
        this.objectNamesNeedRefreshing.add("warehouse");
        this.objectNamesNeedRefreshing.add("docordertype");
        this.objectNamesNeedRefreshing.add("task");
        this.objectNamesNeedRefreshing.add("assignment");
        this.objectNamesNeedRefreshing.add("product");
        this.objectNamesNeedRefreshing.add("productgroup");
        this.objectNamesNeedRefreshing.add("docorder_invoice_income");
        this.objectNamesNeedRefreshing.add("docorder_invoice_expense");
        this.objectNamesNeedRefreshing.add("docorder_invoice_writingoff");
        this.objectNamesNeedRefreshing.add("docorder_invoice_addition");
        this.objectNamesNeedRefreshing.add("picklistitem");
        this.objectNamesNeedRefreshing.add("correction_docorder_invoice_income");
        // The translation bundle becomes the loader's resources, so localized keys inside the FXML
        // are resolved.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/statementofproductinstoragearealist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        // With a tree item, its value text is the title.
        if(treeItem != null){
            this.setText(treeItem.getValue().toString());
        } else {
            this.setText(Translation.translate(""));
        }
        // The controller is available only after the FXML has loaded, so init comes last.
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
        // Adds each name only once between refreshes.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list is passed before being cleared; clearing it first would empty what the
        // controller receives.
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
