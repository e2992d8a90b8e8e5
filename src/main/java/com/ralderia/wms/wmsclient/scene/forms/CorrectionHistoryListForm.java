/*
 * Tab showing the correction history list. The constructor records the object names the tab
 * watches, loads the view from FXML, sets the title and only then calls init on the controller
 * with the tab holder and the tab itself. Changed object names are buffered here until
 * refreshContent hands them to the controller and resets the buffer and the change flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.CorrectionHistoryListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class CorrectionHistoryListForm extends ContentTab implements ContentContainer {

    /**
     * Fixed id shared by every instance of this form and passed to ContentTab as its tab id.
     */
    private static final UUID uuid =  UUID.fromString("c8e4b2ab-0cac-4668-9aba-384ad0fe7dce");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so a new tab reports pending data before its first refresh.
     */
    private boolean dataChanged = true;
    /**
     * Keeps insertion order without duplicates, because addChangedObjectName checks first. For
     * example, adding product, task, product leaves [product, task].
     */
    private List<String> changedObjectNames = new ArrayList<>();
    private CorrectionHistoryListController controller;

    public CorrectionHistoryListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("correction");

        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");


        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/correctionhistorylist.fxml"),
                Translation.getBundle());
        // If load throws IOException, the trace is printed and p stays null, so the tab is given
        // no content.
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // The title comes from the tree item's value; without a tree item it comes from
        // Translation instead.
        if(treeItem != null){
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate(""));
        }

        // The cast throws ClassCastException if the FXML declares another controller type. init
        // runs last, after content and title are set.
        this.controller = (CorrectionHistoryListController) fxmlLoader.getController();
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
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The same list object is handed over and cleared after the call returns, so any reference
        // the controller keeps ends up empty. If the call throws, the flag and names stay for the
        // next attempt.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
