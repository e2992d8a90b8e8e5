/*
 * Builds the tab listing income invoices. The constructor loads docorderinvoicelist.fxml, gets its
 * controller, sets the income operation type and step parameters 0 and 2, and then runs init with
 * this tab. Afterwards, each reported object name is stored once until refreshContent sends the
 * collected names to the controller, empties the list and clears the changed flag. Barcode scans
 * are passed straight through.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DocOrderInvoiceListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DocOrderInvoiceIncomeListForm extends ContentTab implements ContentContainer {

    private DocOrderInvoiceListController controller;
    private TreeItem treeItem;
    /**
     * Defaults to true, so the tab is considered changed until refreshContent has run once.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("56485450-9532-11ee-b9d1-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public DocOrderInvoiceIncomeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Twelve names join the inherited objectNamesNeedRefreshing collection, including income
        // invoices, income documents, task, assignment, route and taretype.
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_income");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("staticroute");
        objectNamesNeedRefreshing.add("route");
        objectNamesNeedRefreshing.add("taretype");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderinvoicelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // Any IOException is printed and swallowed, so p keeps its null value.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContent(p);
        // With a tree item, its value's toString is the label and must not be null; without one,
        // the docorderinvoice.list translation is used.
        if (treeItem!=null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("docorderinvoice.list"));
        }

        controller = fxmlLoader.getController();
        controller.setOperationType(DocOrderType.OPERATION_TYPE_INCOME);
        // The values 0 and 2 are passed as given; the expense invoice list passes 0 and 3.
        controller.setStepsParams(0, 2);
        // Runs after both setters, so init sees the operation type and step parameters already
        // set.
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
        // Duplicate names are dropped here, so the controller receives each name once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }
    @Override
    public void refreshContent() {
        // Hands the gathered list over, then resets the flag and clears the list for the next
        // batch.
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
