/*
 * Builds the archive tab for expense invoices: the constructor loads
 * docorderinvoicefinishlist.fxml, takes the controller the loader created, sets the expense
 * operation type and archive mode, and only then calls init with this tab. Later, changed object
 * names pile up here until refreshContent gives them to the controller and clears both the list
 * and the changed flag. Barcode scans are forwarded to the same controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DocOrderInvoiceFinishListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DocOrderInvoiceArchiveExpenseListForm extends ContentTab implements ContentContainer {

    private DocOrderInvoiceFinishListController controller;
    private TreeItem treeItem;
    /**
     * True from the start, so the tab counts as changed before any refresh has run.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("e2769efa-e5eb-11ee-bd3d-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public DocOrderInvoiceArchiveExpenseListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Eight names go into the inherited objectNamesNeedRefreshing collection: the expense
        // invoice and expense document names, then warehouse, affiliate, counterparty, quality,
        // product and task.
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_expense");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderinvoicefinishlist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // If loading throws IOException, only the stack trace is printed, leaving p null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContent(p);
        // The tree item's value supplies the label, so it must be non-null; with no tree item, the
        // translated docorderinvoice.list key is used.
        if (treeItem!=null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("docorderinvoice.list"));
        }

        controller = fxmlLoader.getController();
        controller.setOperationType(DocOrderType.OPERATION_TYPE_EXPENSE);
        // Archive mode is true here; it and the operation type are both set before init runs.
        controller.setArchive(true);
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if (treeItem!=null) {
            return treeItem.getValue().toString();
        } else {
            return Translation.translate("docorderinvoice.list");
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
        // Duplicates are skipped, so each name appears at most once per refresh cycle.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }
    @Override
    public void refreshContent() {
        // The controller gets this same list object, which is emptied right after the call.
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
