/*
 * Builds a content tab around the inventoryactivationlist FXML layout and its controller.
 * Construction runs in a fixed order. The constructor registers the relevant object names, loads
 * the layout with the translation bundle, and sets the title. It then gives the controller the
 * inventory operation type and finally calls init. The tab tracks a dirty flag and a
 * duplicate-free list of changed object names, which refreshContent passes to the controller
 * before resetting them. Scanned barcodes are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.InventoryActivationListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class InventoryActivationListForm extends ContentTab implements ContentContainer {

    private InventoryActivationListController controller;

    /**
     * Supplies the tab title through its value's text when present; otherwise the
     * inventoryactivation.list key is translated.
     */
    private TreeItem treeItem; // Пункт меню, который вызвал форму. Бывает null

    /**
     * Initially true, so the tab reports stale data until its first refresh.
     */
    private boolean dataChanged = true;
    /**
     * Gathers changed names between refreshes; refreshContent empties it.
     */
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("89684e5e-0fcf-11ef-9262-0242ac120002");

    /**
     * Static so it can feed the super(...) call, which runs before any instance state exists.
     */
    public static UUID getUUID() {
        return uuid;
    }

    public InventoryActivationListForm(TabHolder contentHolder, TreeItem treeItem) {

        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // Object names registered in the list inherited from ContentTab as relevant to this tab.
        objectNamesNeedRefreshing.add("docorder_inventory");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("nomenclaturegroup");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("task");

        // Passing the bundle lets the layout's %key texts resolve in the active translation.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/inventoryactivationlist.fxml"), Translation.getBundle());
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
            this.setText(Translation.translate("inventoryactivation.list"));

        // getController returns the FXML controller only once load() has completed.
        controller = fxmlLoader.getController();

        // Set before init so the value is already in place when init runs.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);

        controller.init(contentHolder, this);
    }

    /**
     * Same fallback as the constructor, so it matches the title set there.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("inventoryactivation.list");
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
        // Each name is stored once: storageplace, task, storageplace results in [storageplace,
        // task].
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
