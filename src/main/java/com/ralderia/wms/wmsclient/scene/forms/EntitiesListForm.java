/*
 * Builds the entities list tab. It registers eight watched object names, among them tasks,
 * assignments, pick and control list items, and corrections. The constructor loads the FXML with
 * the translated bundle, sets the content and the "entities.list" title, and then calls the
 * controller's init with the tab holder and itself. Changed object names and a dataChanged flag
 * build up until refreshContent sends the names to the controller and resets both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.EntitiesListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class EntitiesListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identity of this tab type, handed to super through the static getUUID.
     */
    private static final UUID uuid = UUID.fromString("24d1395e-c74d-44b3-b179-c855a65f7826");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Initially true, so the tab counts as changed before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private EntitiesListController controller;

    public EntitiesListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        //Объекты, которые требуют обновления текущей
        objectNamesNeedRefreshing.add("entities");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("picklistitem_expense");
        objectNamesNeedRefreshing.add("controllistitem");
        objectNamesNeedRefreshing.add("correction");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/entitieslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // If loading throws IOException, the stack trace is printed and p stays null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("entities.list"));
        // FXMLLoader creates the controller while loading, so this call must follow load.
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
        // Skips names already collected, so the controller gets a list without repeats.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // Clearing waits until after the controller call, because the controller is handed this
        // same list.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Left empty; scans have no effect on this tab.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
