/*
 * Builds the tab that lists selected invoices for doc orders by loading
 * selecteddocorderinvoicelist.fxml and wiring its controller to this tab. The tab title comes from
 * the menu tree item when one is supplied, otherwise from a translated key. Changed object names
 * are collected here and passed in one batch on refreshContent, which then clears them. Barcode
 * scans are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.SelectedDocOrderInvoiceListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class SelectedDocOrderInvoiceListForm extends ContentTab implements ContentContainer {
    private SelectedDocOrderInvoiceListController controller;
    /**
     * Kept so that getTabText can rebuild the same title that the constructor set.
     */
    private TreeItem treeItem;
    /**
     * Starts true, so the tab counts as changed until the first refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("e4136626-e76c-11ee-bd3d-0242ac120002");
    public static UUID getUUID(){
        return uuid;
    }

    public SelectedDocOrderInvoiceListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Registers twelve object names in the inherited objectNamesNeedRefreshing collection. A
        // name added to this list becomes one the tab declares it depends on.
        this.objectNamesNeedRefreshing.add("docorder_expense");
        this.objectNamesNeedRefreshing.add("warehouse");
        this.objectNamesNeedRefreshing.add("affiliate");
        this.objectNamesNeedRefreshing.add("counterparty");
        this.objectNamesNeedRefreshing.add("quality");
        this.objectNamesNeedRefreshing.add("product");
        this.objectNamesNeedRefreshing.add("docorder_invoice_expense");
        this.objectNamesNeedRefreshing.add("task");
        this.objectNamesNeedRefreshing.add("assignment");
        this.objectNamesNeedRefreshing.add("staticroute");
        this.objectNamesNeedRefreshing.add("route");
        this.objectNamesNeedRefreshing.add("taretype");
        // The bundle is the loader's resources, so %key references in the FXML resolve through the
        // translation bundle.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/selecteddocorderinvoicelist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        // A supplied tree item's value text becomes the title; with a null item, the translated
        // menu.shipment.collectedorders text is used instead.
        if(treeItem != null){
            this.setText(treeItem.getValue().toString());
        } else {
            this.setText(Translation.translate("menu.shipment.collectedorders"));
        }
        // The controller exists only after load(), so init must follow it; init runs last, once
        // content and title are set.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    /**
     * Repeats the constructor's title logic. Both places must change together, or the title and
     * this value will differ.
     */
    public String getTabText(){
        if(treeItem != null){
            return treeItem.getValue().toString();
        } else {
            return Translation.translate("menu.shipment.collectedorders");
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
        // Ignores repeats, so each name appears once per refresh cycle.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Passes the same list that is cleared afterwards; this order is what lets the controller
        // see the names.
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
        controller.onBarcodeScanned(barcode);
    }
}
