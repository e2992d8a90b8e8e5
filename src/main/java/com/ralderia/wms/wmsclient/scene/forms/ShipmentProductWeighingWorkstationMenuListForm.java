/*
 * Builds a tab for the expense invoice list used at the product weighing workstation. It reuses
 * docorderinvoicelist.fxml and DocOrderInvoiceListController, and sets the controller's mode
 * before initialising it. The title comes from the tree item or a translated key. Changed object
 * names accumulate until refreshContent passes them to the controller and clears them, and barcode
 * scans go straight to the controller.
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

public class ShipmentProductWeighingWorkstationMenuListForm extends ContentTab implements ContentContainer {
    private DocOrderInvoiceListController controller;
    /**
     * Kept only to rebuild the title in getTabText.
     */
    private TreeItem treeItem;
    /**
     * True at creation, so the tab counts as changed before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("2d8020fe-2526-11f0-9cd2-0242ac120002");
    public static UUID getUUID(){
        return uuid;
    }

    public ShipmentProductWeighingWorkstationMenuListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        // Adds twelve object names to the inherited objectNamesNeedRefreshing collection.
        this.objectNamesNeedRefreshing.add("docorder_invoice_expense");
        this.objectNamesNeedRefreshing.add("docorder_expense");
        this.objectNamesNeedRefreshing.add("warehouse");
        this.objectNamesNeedRefreshing.add("affiliate");
        this.objectNamesNeedRefreshing.add("counterparty");
        this.objectNamesNeedRefreshing.add("quality");
        this.objectNamesNeedRefreshing.add("product");
        this.objectNamesNeedRefreshing.add("task");
        this.objectNamesNeedRefreshing.add("assignment");
        this.objectNamesNeedRefreshing.add("staticroute");
        this.objectNamesNeedRefreshing.add("route");
        this.objectNamesNeedRefreshing.add("taretype");
        // Shares its FXML and controller class with other invoice list tabs; what makes this tab
        // different is the setters below.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderinvoicelist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        if(treeItem != null){
            this.setText(treeItem.getValue().toString());
        } else {
            this.setText(Translation.translate("docorderinvoice.list"));
        }
        // All three setters are called before init, so their values are already in place when init
        // runs; moving them after init would let init run with the controller's earlier state.
        controller = fxmlLoader.getController();
        // Restricts the controller to the expense operation type from DocOrderType.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_EXPENSE);
        // Passes the step parameters 0 and 3 unchanged to the controller.
        controller.setStepsParams(0, 3);
        controller.setIsProductWeighing(true);
        controller.init(contentHolder, this);
    }

    /**
     * Must stay in step with the constructor's choice between the tree item text and the
     * docorderinvoice.list translation.
     */
    public String getTabText(){
        if(treeItem != null){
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
        // Prevents duplicate names, so two changes to product before a refresh send product once.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Hands over the accumulated names before clearing, since the controller receives this
        // same list instance.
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
        // Passes every scanned barcode to the controller without filtering.
        controller.onBarcodeScanned(barcode);
    }
}
