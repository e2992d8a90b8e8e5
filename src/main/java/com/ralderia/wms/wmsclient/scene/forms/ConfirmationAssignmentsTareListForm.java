/*
 * Builds a tab for confirming tare assignments. It depends on eleven object names, including
 * picklisttareitem and taretype alongside storage, order, warehouse and task names. The
 * constructor stores the tree item, loads the FXML layout, picks the title from the tree item or a
 * translated caption, and wires up the controller created by the loader. Changed names are
 * collected without duplicates and handed over by refreshContent, which then clears them and the
 * changed flag; scanned barcodes are ignored.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ConfirmationAssignmentsTareListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ConfirmationAssignmentsTareListForm extends ContentTab implements ContentContainer {
    private ConfirmationAssignmentsTareListController controller;
    private TreeItem treeItem = null;
    private boolean dataChanged = true;
    /**
     * Keeps distinct names in arrival order; for example, task, taretype, task leaves [task,
     * taretype].
     */
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("855fcda0-00e2-11f0-9cd2-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }
    public ConfirmationAssignmentsTareListForm(TabHolder contentHolder, TreeItem treeItem){
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("picklisttareitem");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("task");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/confirmationassignmentstarelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            // Only prints the trace, so p is still null when setContent runs.
            e.printStackTrace();
        }
        setContent(p);
        if(treeItem != null){
            // Uses the text of the tree item's value at this moment; a null value would throw
            // here.
            setText(treeItem.getValue().toString());
        }else {
            setText(Translation.translate("menu.warehousemovements.confirmationassignments.tare"));
        }
        // Must follow load, since the loader creates the controller during loading; the cast needs
        // the FXML to name this class.
        controller = (ConfirmationAssignmentsTareListController) fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if(treeItem != null){
            return treeItem.getValue().toString();
        }
        return Translation.translate("menu.warehousemovements.confirmationassignments.tare");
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
        controller.refreshContent(changedObjectNames);
        // Order matters: the controller reads the list first, and clearing it afterwards starts a
        // fresh batch of changed names.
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
