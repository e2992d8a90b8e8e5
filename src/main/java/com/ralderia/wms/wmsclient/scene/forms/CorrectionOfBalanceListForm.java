/*
 * Tab showing the correction-of-balance list, built the same way as the other list forms: watched
 * object names, FXML view, title, then controller init. Object names reported through
 * addChangedObjectName collect in an ordered list without repeats. refreshContent passes that list
 * to the controller, then marks the data as current and empties the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.CorrectionOfBalanceListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class CorrectionOfBalanceListForm extends ContentTab implements ContentContainer {

    /**
     * Constant id reused for every instance; it becomes the ContentTab tab id.
     */
    private static final UUID uuid =  UUID.fromString("69356712-e8c9-42b9-b377-3dd7e83a8a19");
    public static UUID getUUID() {
        return uuid;
    }

    /**
     * True until the first refreshContent, so a fresh tab counts as needing data.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private CorrectionOfBalanceListController controller;

    public CorrectionOfBalanceListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // Fourteen names go into the inherited HashSet; adding a name twice would leave one entry.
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
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_invoice_inventory");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");


        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/correctionofbalancelist.fxml"),
                Translation.getBundle());
        // A failed load only prints the stack trace, leaving p null and the tab without content.
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // The tree item's value supplies the title when present; otherwise Translation does.
        if(treeItem != null){
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate(""));
        }

        // No explicit cast, because the generic getController infers the field type. A mismatched
        // FXML controller still fails here with ClassCastException.
        this.controller = fxmlLoader.getController();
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

    /**
     * contains is a linear scan, which suits the short list. A null name is accepted and stored
     * once.
     */
    @Override
    public void addChangedObjectName(String objectName) {
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The flag is cleared and the list emptied only after the controller call returns. If it
        // throws, both stay as they were.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    /**
     * Barcode scans are ignored on this tab.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
