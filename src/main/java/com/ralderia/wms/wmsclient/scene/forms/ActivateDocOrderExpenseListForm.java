/*
 * Builds the tab that lists expense document orders for activation. It shares the
 * activatedocorderlist layout and controller class with the income list, and only the operation
 * type set before init differs. Changed object names accumulate without duplicates and are passed
 * to the controller on refreshContent, which then clears them and the changed flag. Barcode scans
 * go straight to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ActivateDocOrderListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ActivateDocOrderExpenseListForm extends ContentTab implements ContentContainer {
    private ActivateDocOrderListController controller;
    private TreeItem treeItem;
    /**
     * Initially true, so the tab is marked changed from construction until its first
     * refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Constant identity for this tab type, handed to ContentTab and exposed statically by getUUID.
     */
    private static final UUID uuid = UUID.fromString("d787886e-cdb4-11ee-a506-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }

    public ActivateDocOrderExpenseListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Both income and expense order names are watched here. The income list registers the same
        // nine plus docordertypestoragearea.
        objectNamesNeedRefreshing.add("docorder_income");
        objectNamesNeedRefreshing.add("docorder_expense");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("staticroute");
        // The loader is built with the translation bundle so that localized keys in the layout
        // resolve during load.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/activatedocorderlist.fxml"), Translation.getBundle());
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
            // Fallback title when no tree item is given; getTabText returns the same text.
            setText(Translation.translate("docorder.list"));
        }

        // Available only because load() has already run, since the loader creates the controller
        // while loading.
        controller = fxmlLoader.getController();
        // Set before init. The income list passes OPERATION_TYPE_INCOME to the same
        // controller class.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_EXPENSE);
        // init is given the tab holder together with this form as its ContentContainer.
        controller.init(contentHolder, this);
    }

    public String getTabText() {
        if (treeItem != null) {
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
        // A name already present is skipped, so repeated reports of warehouse leave one entry.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller receives the live list, which is cleared immediately afterward together
        // with the changed flag.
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
