/*
 * Builds a tab listing configuration history, which depends on ten object names including expense
 * orders, quality, product and routes. The constructor stores the tree item, loads the FXML
 * layout, sets the title from the tree item or a translated caption, and passes the tab holder and
 * this tab to the controller. Changed object names are collected once each until refreshContent
 * hands them over, and barcode scans are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ConfigurationHistoryListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ConfigurationHistoryListForm extends ContentTab implements ContentContainer {
    private ConfigurationHistoryListController controller;
    private TreeItem treeItem = null;
    /**
     * Starts true, so the tab reports pending changes before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("0f16be46-ef3c-11ee-a951-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }
    public ConfigurationHistoryListForm(TabHolder contentHolder, TreeItem treeItem){
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_expense");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("staticroute");
        objectNamesNeedRefreshing.add("route");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/configurationhistorylist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // A supplied tree item must have a non-null value, since toString is called on it.
        if(treeItem != null){
            setText(treeItem.getValue().toString());
        }else {
            setText(Translation.translate("configurationhistory.list"));
        }
        controller = (ConfigurationHistoryListController) fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if(treeItem != null){
            return treeItem.getValue().toString();
        }
        return Translation.translate("configurationhistory.list");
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
        // Skipping names already present keeps each one once; for example, quality, product,
        // quality yields [quality, product].
        if(!changedObjectNames.contains(objectName)) changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The controller receives this same list, which is cleared afterwards, so clearing first
        // would send it empty.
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
        // Scans reach the controller directly; this tab adds no handling of its own.
        controller.onBarcodeScanned(barcode);
    }
}
