/*
 * Builds a tab showing the configuration-checking list, which depends on nine object names such as
 * product, task, route and warehouse. The constructor keeps its own reference to the tree item,
 * loads the FXML layout and controller, and titles the tab; getTabText repeats the same title
 * choice on demand. Changed object names gather without duplicates until refreshContent passes
 * them to the controller, then clears them and the changed flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.CheckingConfigurationListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class CheckingConfigurationListForm extends ContentTab implements ContentContainer {
    private CheckingConfigurationListController controller;
    /**
     * Kept here so getTabText can read it after construction.
     */
    private TreeItem treeItem = null;
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("155c7f6a-e56a-11ee-bd3d-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }
    public CheckingConfigurationListForm(TabHolder contentHolder, TreeItem treeItem){
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("staticroute");
        objectNamesNeedRefreshing.add("route");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/checkingconfigurationlist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        if(treeItem != null){
            // Takes the value's text once, so a later change to the tree item's value does not
            // retitle the tab.
            setText(treeItem.getValue().toString());
        }else {
            setText(Translation.translate("menu.shipment.checkingtheconfiguration"));
        }
        controller = (CheckingConfigurationListController) fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        // Reads the tree item value at call time, so the result can differ from the title set in
        // the constructor if the value has changed since. A null tree item gives the translated
        // caption.
        if(treeItem != null){
            return treeItem.getValue().toString();
        }
        return Translation.translate("menu.shipment.checkingtheconfiguration");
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
        if(!changedObjectNames.contains(objectName)) changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The list passed here is the same one cleared below, so the controller sees its contents
        // only during this call.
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
