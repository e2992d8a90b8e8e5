/*
 * Builds the entity type list tab, which watches the "entitytype" and "taretype" object names. The
 * constructor loads the FXML layout with the translated bundle, sets the content and the
 * "entitytype.list" title, and passes the tab holder and the tab itself to the controller's init.
 * Changed names gathered through addChangedObjectName go to the controller on refreshContent,
 * which then clears them and the dataChanged flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.EntityTypeListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class EntityTypeListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identity of this tab type; it is static so that it can reach super.
     */
    private static final UUID uuid = UUID.fromString("4c918228-78d7-11ee-b962-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * True at start, so the tab reports a pending change before any refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private EntityTypeListController controller;

    public EntityTypeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        //Объекты, которые требуют обновления текущей
        objectNamesNeedRefreshing.add("entitytype");
        objectNamesNeedRefreshing.add("taretype");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/entitytypelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // On IOException the trace is printed and p stays null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("entitytype.list"));
        // The controller exists only once load has run.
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
        // Duplicates are dropped, so each name is listed once per refresh cycle.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // Clearing comes after the controller call, which receives this same list.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Empty; this tab ignores barcode scans.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
