/*
 * Builds a content tab around the inventorycreatelist FXML layout and its controller. The
 * constructor registers the object names of interest, loads the layout with the translation
 * bundle, and chooses the title. It then sets the inventory operation type on the controller
 * before calling init. A dirty flag and a duplicate-free list of changed names record updates
 * until refreshContent forwards the list to the controller and resets both. Barcode scans are
 * passed on to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.InventoryCreateListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class InventoryCreateListForm extends ContentTab implements ContentContainer {

    private InventoryCreateListController controller;

    /**
     * Provides the tab title through its value's text; absent, the inventorycreate.list key is
     * translated.
     */
    private TreeItem treeItem; // Пункт меню, который вызвал форму. Бывает null

    /**
     * Begins true so the new tab reports data to load until refreshed.
     */
    private boolean dataChanged = true;
    /**
     * Accumulates changed names between refreshes; cleared by refreshContent.
     */
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("5027a748-0df9-11ef-9262-0242ac120002");

    /**
     * Static so the constructor can use it inside super(...), before instance members are
     * available.
     */
    public static UUID getUUID() {
        return uuid;
    }

    public InventoryCreateListForm(TabHolder contentHolder, TreeItem treeItem) {

        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // These names are added to the list inherited from ContentTab.
        objectNamesNeedRefreshing.add("docorder_inventory");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("nomenclaturegroup");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("task");

        // The bundle makes the layout's %key texts come out in the active translation.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/inventorycreatelist.fxml"), Translation.getBundle());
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
            this.setText(Translation.translate("inventorycreate.list"));

        // Valid only after load(), which instantiates the controller declared in the FXML.
        controller = fxmlLoader.getController();

        // Placed ahead of init so init runs with the operation type already set.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);

        controller.init(contentHolder, this);
    }

    /**
     * Follows the constructor's rule, so it returns the title the tab shows.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("inventorycreate.list");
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
        // Prevents repeats: reporting warehouse, warehouse, employee stores [warehouse, employee].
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
