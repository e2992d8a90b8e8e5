/*
 * Builds the warehouse operativeness list tab and registers nine object names. These cover
 * affiliates, warehouses, document types, tasks, assignments and four kinds of invoice orders. The
 * constructor loads the FXML view and its controller, titles the tab from its tree item when one
 * is given, and then initialises the controller with the holder and this tab. Changes are reported
 * through setDataChanged and addChangedObjectName. They are applied in refreshContent, which
 * forwards the collected names and then clears them.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.WarehouseOperativenessListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class WarehouseOperativenessListForm extends ContentTab implements ContentContainer {

    /**
     * Identity of this form type, passed to ContentTab and readable statically.
     */
    private static final UUID uuid = UUID.fromString("7ccf16cd-6c97-4870-a3ed-4247d1eb69a3");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true and stays true until refreshContent completes.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private WarehouseOperativenessListController controller;

    public WarehouseOperativenessListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // These names go into objectNamesNeedRefreshing, which is inherited from ContentTab.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("docordertype");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_invoice_writingoff");
        objectNamesNeedRefreshing.add("docorder_invoice_addition");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/warehouseoperativenesslist.fxml"),
                Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // With a tree item, the title is the string form of its value.
        if (treeItem != null)
            setText(treeItem.getValue().toString());
        else {
            setText(Translation.translate(""));
        }

        // getController only returns the controller after load; the cast matches the controller
        // named in the FXML.
        this.controller = (WarehouseOperativenessListController) fxmlLoader.getController();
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
        // Keeps the order in which names were first reported and drops repeats.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // Passing and then clearing means the controller receives a list that is emptied right
        // after it returns.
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
