/*
 * Shows the nomenclature type list as a tab with a fixed translated title. The constructor
 * registers a single object name for refreshing, loads the FXML layout with the translation bundle
 * and hands the holder and this form to the controller. Later, refreshContent forwards the changed
 * names collected by addChangedObjectName, then clears them and resets the flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.NomenclatureTypeListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class NomenclatureTypeListForm extends ContentTab implements ContentContainer {
    private static final UUID uuid = UUID.fromString("dbc98afc-8260-11ee-b962-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Initially true: a new tab is stale until its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private NomenclatureTypeListController controller;

    public NomenclatureTypeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // The only name this tab registers in the inherited list.
        objectNamesNeedRefreshing.add("nomenclaturetype");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/nomenclaturetypelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // The title ignores the tree item and always uses the translated key.
        setText(Translation.translate("nomenclaturetype.list"));

        controller = fxmlLoader.getController();
        // Init runs after load, by which point the loader has created the controller.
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
    public void onBarcodeScanned(String barcode) {
    }

    @Override
    public void addChangedObjectName(String objectName) {
        // Adds each name at most once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller sees this same list object, so the list is emptied only afterwards.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
