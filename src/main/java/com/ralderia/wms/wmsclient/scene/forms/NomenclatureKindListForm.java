/*
 * Shows the nomenclature kind list as a tab under a fixed translated title. Its constructor
 * registers two object names for refreshing, loads the FXML layout with the translation bundle and
 * initializes the controller with the holder and this form. Changed names gather without
 * duplicates until refreshContent forwards them to the controller and resets the flag and the
 * list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.NomenclatureKindListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class NomenclatureKindListForm extends ContentTab implements ContentContainer {
    private static final UUID uuid = UUID.fromString("e0359908-8249-11ee-b962-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * True at creation, so the tab counts as stale until refreshContent runs.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private NomenclatureKindListController controller;

    public NomenclatureKindListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // Two names go into the inherited list of object names this tab depends on.
        objectNamesNeedRefreshing.add("nomenclaturetype");
        objectNamesNeedRefreshing.add("nomenclaturekind");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/nomenclaturekindlist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("nomenclaturekind.list"));

        // Available only after load, which creates the controller.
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
    public void onBarcodeScanned(String barcode) {
    }

    @Override
    public void addChangedObjectName(String objectName) {
        // Prevents duplicates, so a name reported twice is sent once.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The controller gets this same list object, so the list is cleared only after the call
        // returns.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
