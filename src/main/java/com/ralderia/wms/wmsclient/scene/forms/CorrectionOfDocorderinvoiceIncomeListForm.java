/*
 * Tab listing corrections of income invoice orders. The constructor registers the watched object
 * names, loads the FXML view and sets the title. It then gives the controller the income operation
 * type before calling init. Changed object names gather in a duplicate-free ordered list that
 * refreshContent forwards to the controller before resetting the flag and the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.CorrectionDocOrderInvoiceListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class CorrectionOfDocorderinvoiceIncomeListForm extends  ContentTab implements ContentContainer{

    /**
     * One id for all instances of this form, used as the ContentTab tab id.
     */
    private static final UUID uuid =  UUID.fromString("a4cd8c2e-cd00-11ef-9cd2-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Initially true, so the tab reports pending data until refreshContent runs.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private CorrectionDocOrderInvoiceListController controller;

    public CorrectionOfDocorderinvoiceIncomeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // Thirteen names are registered in all, counting correction further down; the inherited
        // set keeps each once.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("sptype");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("controllistitem");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");

        objectNamesNeedRefreshing.add("correction");


        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/correctionofdocorderinvoiceincomelist.fxml"),
                Translation.getBundle());
        // On IOException, p remains null and setContent receives null.
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // Uses the tree item's value as the title, falling back to Translation when the item is
        // null.
        if(treeItem != null){
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate(""));
        }

        this.controller = ( CorrectionDocOrderInvoiceListController) fxmlLoader.getController();
        // Set before init so the operation type is already in place while init runs.
        this.controller.setOperationType(DocOrderType.OPERATION_TYPE_INCOME);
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
        // Repeated names are skipped. For example, income, task, income gives [income, task].
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Hands the live list to the controller and empties it afterwards. A reference kept by the
        // controller would therefore see an empty list.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    /**
     * Scans do nothing on this form.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
