/*
 * Builds the tab that lists expense document orders that are already activated. It loads its own
 * activateddocorderexpenselist layout and controller and calls init directly, with no operation
 * type to set. The tab keeps a changed flag and a deduplicated list of changed object names, and
 * refreshContent forwards the names to the controller and then resets both. Barcodes scanned while
 * the tab is open are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ActivatedDocOrderExpenseListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ActivatedDocOrderExpenseListForm extends ContentTab implements ContentContainer {
    private ActivatedDocOrderExpenseListController controller;
    private TreeItem treeItem;
    /**
     * True on construction, so the tab reports changed data until refreshContent runs.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Constant identity of this tab type, passed to ContentTab and readable through getUUID
     * without an instance.
     */
    private static final UUID uuid = UUID.fromString("96a5dbaa-dcbb-11ee-bd3d-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }

    public ActivatedDocOrderExpenseListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Fifteen names are watched, including invoices, assignments, routes, retail warehouses,
        // delivery zones and tare types, which the activation lists do not register.
        objectNamesNeedRefreshing.add("docorder_expense");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("staticroute");
        objectNamesNeedRefreshing.add("route");
        objectNamesNeedRefreshing.add("retailwarehouse");
        objectNamesNeedRefreshing.add("delivery_zone");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("docordertypestoragearea");
        // Loading with the translation bundle resolves the layout's localized keys.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/activateddocorderexpenselist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        if (treeItem != null) {
            setText(treeItem.getValue().toString());
        } else {
            // The fallback title uses the active-shipments menu key rather than docorder.list, and
            // getTabText mirrors it.
            setText(Translation.translate("menu.shipment.activeshipments"));
        }

        // The controller is created by the loader during load(), so it is read only afterward.
        controller = fxmlLoader.getController();
        // init gets the tab holder and this form directly after the controller is obtained.
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if (treeItem != null) {
            return treeItem.getValue().toString();
        } else {
            return Translation.translate("menu.shipment.activeshipments");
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
        // A duplicate name is ignored, so two route reports leave a single route entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list passed here is cleared as soon as the call returns, together with the changed
        // flag.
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
