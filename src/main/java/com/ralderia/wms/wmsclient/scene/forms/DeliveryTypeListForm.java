/*
 * Tab showing the delivery type list. The constructor watches one object name, loads the FXML
 * view, sets a translated title and calls init on the controller. Names passed to
 * addChangedObjectName are kept once each, in arrival order, until refreshContent gives them to
 * the controller and clears them along with the change flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DeliveryTypeListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DeliveryTypeListForm extends  ContentTab implements ContentContainer{
    /**
     * Shared id for all instances, handed to ContentTab as the tab id.
     */
    private static final UUID uuid =  UUID.fromString("2eb2be88-7545-4614-8228-ff222e12af49");

    public static UUID getUUID() {
        return uuid;
    }
    /**
     * True from construction, so the tab counts as stale until refreshed.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private DeliveryTypeListController controller;

    public DeliveryTypeListForm(TabHolder contentHolder, TreeItem treeItem){
        super(getUUID(), treeItem);
        // The watched set holds this single name.
        objectNamesNeedRefreshing.add("deliverytype");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/deliverytypelist.fxml"),
                Translation.getBundle());
        // If loading fails, only the stack trace is printed and the content is set to null.
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // A fixed translated title; the tree item does not affect it.
        setText(Translation.translate("deliverytype.list"));
        this.controller = fxmlLoader.getController();
        this.controller.init(contentHolder, this);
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
        // Duplicates are dropped; adding deliverytype twice leaves one entry.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The same list is passed and then cleared, so the controller must read it during the
        // call.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    /**
     * No handling of scans on this tab.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
