/*
 * Builds the tab that lists persons. The constructor loads the person list layout with the
 * translated resource bundle, sets it as the content, gives the tab a translated title and hands
 * the tab to the layout's controller. A dirty flag and a deduplicated list of changed object names
 * collect changes between refreshes. refreshContent passes the names to the controller and then
 * clears them and the flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.PersonListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class PersonListForm extends ContentTab implements ContentContainer {
    /**
     * Single fixed identifier handed to the ContentTab constructor through getUUID.
     */
    private static final UUID uuid = java.util.UUID.fromString("15971376-e25f-11ef-9cd2-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }
    /**
     * Initially true, so the tab reports changed data until its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private PersonListController controller;

    public PersonListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Adds "person" to the inherited objectNamesNeedRefreshing collection.
        objectNamesNeedRefreshing.add("person");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/personlist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("person.list"));
        // The controller exists only after load has run, which is why it is fetched here rather
        // than earlier.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }

    @Override
    public void onBarcodeScanned(String barcode) {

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
        // Keeps each name at most once, so repeated notifications about "person" add a single
        // entry.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // Names are handed over before the clear, so the controller sees everything recorded since
        // the previous refresh.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }

}
