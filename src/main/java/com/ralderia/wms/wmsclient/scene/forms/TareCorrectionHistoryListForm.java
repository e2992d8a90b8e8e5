/*
 * Builds the tab for tare correction history by loading tarecorrectionhistorylist.fxml and wiring
 * its controller to this tab. Eight object names, ranging from affiliate to tare corrections and
 * income invoice corrections, are registered first, and the tab title is taken from the tree item
 * when one is supplied. Changed names are gathered until refreshContent delivers them to the
 * controller and resets the change state.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.TareCorrectionHistoryListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class TareCorrectionHistoryListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed static identifier passed to ContentTab; getUUID returns it without an instance.
     */
    private static final UUID uuid = UUID.fromString("34f8a7d2-e095-11ef-9cd2-0242ac120002");
    public static UUID getUUID(){
        return uuid;
    }
    /**
     * True at creation, so the tab is treated as changed until the first refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private TareCorrectionHistoryListController controller;

    public TareCorrectionHistoryListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Adds eight names to the inherited objectNamesNeedRefreshing collection.
        this.objectNamesNeedRefreshing.add("affiliate");
        this.objectNamesNeedRefreshing.add("warehouse");
        this.objectNamesNeedRefreshing.add("storagearea");
        this.objectNamesNeedRefreshing.add("storageplace");
        this.objectNamesNeedRefreshing.add("taretype");
        this.objectNamesNeedRefreshing.add("task");
        this.objectNamesNeedRefreshing.add("tarecorrection");
        this.objectNamesNeedRefreshing.add("correction_docorder_invoice_income");
        // Loading with the translation bundle resolves localized keys inside the FXML.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/tarecorrectionhistorylist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContent(content);
        // A supplied tree item's value text is used as the title.
        if(treeItem != null){
            this.setText(treeItem.getValue().toString());
        } else {
            this.setText(Translation.translate(""));
        }
        // Read after load(), because the FXML loader creates the controller while loading.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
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
        // Duplicates are skipped, so each changed name is passed once per refresh.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller receives this list itself, so it is cleared only after the call returns.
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

    }
}
