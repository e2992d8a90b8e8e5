/*
 * Builds the tab that lists products. It registers the product, unit, group, list-item,
 * assignment, document order and task object names in the inherited objectNamesNeedRefreshing
 * collection. It then loads the shared product list layout with the translated resource bundle,
 * titles the tab, and sets the controller's product type to "P" before calling init.
 * ProductSpecListForm loads the same layout and controller class with type "S", so the type code
 * is what separates the two tabs. Changed object names are gathered without duplicates until
 * refreshContent passes them to the controller and resets them.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ProductListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ProductListForm extends ContentTab implements ContentContainer {
    private ProductListController controller;
    /**
     * Fixed identifier supplied to the ContentTab constructor through getUUID.
     */
    private static final UUID uuid = java.util.UUID.fromString("e399900a-2091-11ee-be56-0242ac120002");
    /**
     * True until the first call to refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    public static UUID getUUID() {
        return uuid;
    }

    public ProductListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("unit");
        objectNamesNeedRefreshing.add("productgroup");

        // Besides the product master data, picking and control list items, assignments, the
        // income, expense and inventory orders with their invoices, and tasks are registered too.
        objectNamesNeedRefreshing.add("controllistitem");
        objectNamesNeedRefreshing.add("picklistitem");

        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_income");
        objectNamesNeedRefreshing.add("docorder_expense");
        objectNamesNeedRefreshing.add("docorder_inventory");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_invoice_inventory");

        objectNamesNeedRefreshing.add("task");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/productlist.fxml"), Translation.getBundle());

        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("product.list"));
        // The loader creates the controller during load, so it is taken from the loader only
        // afterwards.
        controller = fxmlLoader.getController();
        // Set before init, so the type is already in place when init runs with this tab.
        controller.setProductType("P");
        controller.init(contentHolder, this);
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }

    /**
     * Returns the same translated key that the constructor used as the tab title.
     */
    public String getTabText() {
        return Translation.translate("product.list");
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
        // Duplicates are skipped, so "task" reported twice is kept once.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The controller gets every name recorded since the previous refresh; only then are the
        // flag and the list reset.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }


}
