/*
 * Builds a content tab around the inventoryhistorylist FXML layout and its controller. Setup runs
 * in order: the constructor registers the relevant object names, loads the layout with the
 * translation bundle, and sets the title. It then sets the inventory operation type on the
 * controller and calls init last. The tab keeps a dirty flag and a duplicate-free list of changed
 * names, which refreshContent sends to the controller before resetting both. Scanned barcodes are
 * forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.InventoryHistoryListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class InventoryHistoryListForm extends ContentTab implements ContentContainer {

    private InventoryHistoryListController controller;

    /**
     * Titles the tab through its value's text; without it the inventoryhistory.list key is
     * translated.
     */
    private TreeItem treeItem; // Пункт меню, который вызвал форму. Бывает null

    /**
     * True initially, so the tab is seen as needing data until the first refresh.
     */
    private boolean dataChanged = true;
    /**
     * Names collected between refreshes, emptied each time refreshContent runs.
     */
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("38d0cb98-20fe-11ef-9262-0242ac120002");

    /**
     * Static, which lets super(...) receive it before any instance member can be used.
     */
    public static UUID getUUID() {
        return uuid;
    }

    public InventoryHistoryListForm(TabHolder contentHolder, TreeItem treeItem) {

        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // Registers the tab's object names in the list inherited from ContentTab.
        objectNamesNeedRefreshing.add("docorder_inventory");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("nomenclaturegroup");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("task");

        // The bundle lets the layout resolve its %key texts for the current translation.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/inventoryhistorylist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.setContent(p);

        if (treeItem != null)
            this.setText(treeItem.getValue().toString());
        else
            this.setText(Translation.translate("inventoryhistory.list"));

        // Only meaningful after load(), which creates the controller declared in the FXML.
        controller = fxmlLoader.getController();

        // Set before init so the operation type is already present when init runs.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);

        controller.init(contentHolder, this);
    }

    /**
     * Uses the same fallback as the constructor, returning the tab's current title.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("inventoryhistory.list");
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
        // Adds a name only if absent: task, task, product gives [task, product].
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames); // Здесь нужно обновить данные в таблице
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
