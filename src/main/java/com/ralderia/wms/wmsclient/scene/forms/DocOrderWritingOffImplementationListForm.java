/*
 * Builds a tab for write-off document implementations, using the intrawarehouse implementation
 * list layout and controller. The constructor registers five watched object names and loads the
 * FXML. It takes the title from the tree item when there is one, otherwise from the translated
 * "docorder.list" key, and then calls the controller's init with the tab holder and itself.
 * Changes are tracked in a dataChanged flag and a list of names, which refreshContent hands to the
 * controller and then resets. Barcode scans are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DocOrderIntrawarehouseImplementationListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DocOrderWritingOffImplementationListForm extends ContentTab implements ContentContainer {

    private DocOrderIntrawarehouseImplementationListController controller;
    /**
     * Kept so that getTabText can rebuild the same title the constructor set.
     */
    private TreeItem treeItem;
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Fixed identity of this tab type, passed to super through the static getUUID.
     */
    private static final UUID uuid = UUID.fromString("1a5dae7c-a1b1-11ef-b864-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public DocOrderWritingOffImplementationListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        objectNamesNeedRefreshing.add("docorder_writingoff");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("task");

        // The controller type of the field must match the one declared in this FXML, or the
        // getController assignment below throws ClassCastException.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderintrawarehouseimplementationlist.fxml"), Translation.getBundle());
        Parent p = null;

        try {

            //todo При инициализации можно загрузить данные для таблиц.

            p = fxmlLoader.load();

        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // With a tree item, its value's text becomes the title; with null, the translated
        // "docorder.list" text is used.
        if (treeItem != null)
            setText(treeItem.getValue().toString());
        else
            setText(Translation.translate("docorder.list"));

        // Read only after load, because FXMLLoader creates the controller while loading.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    /**
     * Applies the same choice as the constructor, so the reported text matches the title that was
     * set.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("docorder.list");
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
        // Duplicates are skipped, so repeated notices for one object name are sent as a single
        // entry.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // Cleared after the controller call; clearing first would hand the controller an empty
        // list.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        // Unlike the forms that ignore scans, this one passes every barcode straight to the
        // controller.
        controller.onBarcodeScanned(barcode);
    }
}
