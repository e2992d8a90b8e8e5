/*
 * Builds a content tab around the inventoryanalysislist FXML layout and its controller. The
 * constructor registers the object names the tab follows, loads the layout with the translation
 * bundle, and sets the title. It then sets the inventory operation type on the controller and
 * calls init as the last step. Changes are tracked through a dirty flag and a duplicate-free name
 * list. refreshContent passes the list to the controller and resets both. Barcode scans are
 * ignored here.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.InventoryAnalysisListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class InventoryAnalysisListForm extends ContentTab implements ContentContainer {

    private InventoryAnalysisListController controller;

    /**
     * Its value's text titles the tab; with no menu item the inventoryanalysis.list key is
     * translated.
     */
    private TreeItem treeItem; // Пункт меню, который вызвал форму. Бывает null

    /**
     * True until the first refreshContent, so a new tab counts as needing data.
     */
    private boolean dataChanged = true;
    /**
     * Holds names reported between refreshes; refreshContent clears it.
     */
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("4409b822-1f7c-11ef-9262-0242ac120002");

    /**
     * Static, allowing its use in the super(...) argument where instance fields cannot yet be
     * read.
     */
    public static UUID getUUID() {
        return uuid;
    }

    public InventoryAnalysisListForm(TabHolder contentHolder, TreeItem treeItem) {

        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // Adds the followed object names to the list inherited from ContentTab.
        objectNamesNeedRefreshing.add("docorder_inventory");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("nomenclaturegroup");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("task");

        // The bundle resolves the layout's %key texts; the path is found on the classpath from
        // this class.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/inventoryanalysislist.fxml"), Translation.getBundle());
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
            this.setText(Translation.translate("inventoryanalysis.list"));

        // Must follow load(), since only loading creates the controller named in the FXML.
        controller = fxmlLoader.getController();

        // Happens before init, so the operation type is already set when init runs.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);

        controller.init(contentHolder, this);
    }

    /**
     * Same choice as the constructor, giving the title the tab was created with.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("inventoryanalysis.list");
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
        // Skips names already present, so repeats like product, product keep a single entry.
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
    }
}
