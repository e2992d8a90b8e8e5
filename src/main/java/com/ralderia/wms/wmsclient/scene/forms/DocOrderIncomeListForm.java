/*
 * Builds the tab that lists income documents: the constructor loads docorderlist.fxml, takes the
 * controller the loader created, sets it to the income operation type and then initialises it with
 * this tab. After that, the tab collects the names of changed objects until refreshContent hands
 * them to the controller and resets the change state. Barcode scans go straight to the same
 * controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DocOrderListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DocOrderIncomeListForm extends ContentTab implements ContentContainer {

    private DocOrderListController controller;
    private TreeItem treeItem;
    /**
     * Starts true, so the tab reads as changed until its first refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("71624ecc-8d52-11ee-b9d1-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public DocOrderIncomeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Registers eight object names for this tab in the inherited objectNamesNeedRefreshing
        // collection.
        objectNamesNeedRefreshing.add("docorder_income");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");

        objectNamesNeedRefreshing.add("staticroute");
        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderlist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // On IOException the stack trace is printed and p stays null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContent(p);
        // With a tree item, the label is its value's toString, so that value must be non-null;
        // otherwise the translated docorder.list key is used, the same choice getTabText makes.
        if (treeItem!=null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("docorder.list"));
        }

        controller = fxmlLoader.getController();
        // Set before init, so the operation type is already in place when init runs with this tab.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_INCOME);
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if (treeItem!=null) {
            return treeItem.getValue().toString();
        } else {
            return Translation.translate("docorder.list");
        }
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
        // A name reported twice is kept once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }
    @Override
    public void refreshContent() {
        // The list itself is passed, not a copy, and it is cleared once the call returns.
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
        controller.onBarcodeScanned(barcode);
    }
}
