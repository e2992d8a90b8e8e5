/*
 * Builds a list tab for the docordertypestoragearea view. The constructor first registers the
 * object names this tab watches. It then loads the FXML layout with the translated resource
 * bundle, sets the content and title, and hands the tab to the controller. Changes are tracked in
 * two fields, a dataChanged flag and a list of changed object names; refreshContent passes the
 * list to the controller and then resets both. Barcode scans are ignored.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DocOrderTypeStorageAreaListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DocOrderTypeStorageAreaListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identity of this tab type; getUUID is static, so the constructor can pass it to super
     * before the instance exists.
     */
    private static final UUID uuid = UUID.fromString("e48ad42a-bad2-11ee-a506-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so a new tab reports pending changes before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private DocOrderTypeStorageAreaListController controller;

    public DocOrderTypeStorageAreaListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        //Объекты, которые требуют обновления текущей
        objectNamesNeedRefreshing.add("docordertype");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("docordertypestoragearea");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docordertypestoragearealist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // On IOException the stack trace is printed and construction continues with p still
            // null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContent(p);
        setText(Translation.translate("docordertypestoragearea.list"));

        // FXMLLoader creates the controller during load, so this call must come after it.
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
        // Duplicate names are skipped, so each name appears at most once in the list passed to the
        // controller.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // Cleared only after the controller call, because this same list object is what the
        // controller receives.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Left empty, so scanned barcodes have no effect on this tab.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
