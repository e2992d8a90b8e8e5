/*
 * Builds a content tab around the inventoryimplementationlist FXML layout and its controller. The
 * constructor registers the object names it follows, loads the layout with the translation bundle,
 * and sets the title. It then gives the controller the inventory operation type and finally runs
 * init. A dirty flag and a duplicate-free list of changed names hold pending updates.
 * refreshContent passes that list to the controller and then resets both. Barcode scans are sent
 * through to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.InventoryImplementationListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class InventoryImplementationListForm extends ContentTab implements ContentContainer {

    private InventoryImplementationListController controller;

    /**
     * Its value's text becomes the title; when absent, the inventoryimplementation.list key is
     * translated.
     */
    private TreeItem treeItem; // Пункт меню, который вызвал форму. Бывает null

    /**
     * Starts true so a newly built tab reports pending data until refreshContent runs.
     */
    private boolean dataChanged = true;
    /**
     * Changed names reported since the last refresh; refreshContent clears it.
     */
    private List<String> changedObjectNames = new ArrayList<>();

    private static final UUID uuid = UUID.fromString("eb70b420-1159-11ef-9262-0242ac120002");

    /**
     * Static so the super(...) call can use it, since instance members are off limits there.
     */
    public static UUID getUUID() {
        return uuid;
    }

    public InventoryImplementationListForm(TabHolder contentHolder, TreeItem treeItem) {

        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // These names are registered in the list inherited from ContentTab.
        objectNamesNeedRefreshing.add("docorder_inventory");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("nomenclaturegroup");
        objectNamesNeedRefreshing.add("employee");
        objectNamesNeedRefreshing.add("task");

        // The bundle resolves the layout's %key texts; the path is looked up on the classpath from
        // this class.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/inventoryimplementationlist.fxml"), Translation.getBundle());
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
            this.setText(Translation.translate("inventoryimplementation.list"));

        // Needs load() to have run first, as that is when the FXML controller is created.
        controller = fxmlLoader.getController();

        // Comes before init so the operation type is set by the time init runs.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);

        controller.init(contentHolder, this);
    }

    /**
     * Matches the constructor's title choice, so the returned text equals the tab's title.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("inventoryimplementation.list");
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
        // Duplicates are dropped: affiliate, affiliate, task ends as [affiliate, task].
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
