/*
 * Tab showing the delivery zone list. It watches delivery zone and route objects, loads its FXML
 * view, sets a translated title and then initialises the controller with the tab holder and
 * itself. refreshContent passes the collected, duplicate-free changed names to the controller,
 * then marks the data current and empties the collection.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DeliveryZoneListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DeliveryZoneListForm extends ContentTab implements ContentContainer {
    /**
     * Constant id reused by every instance as the ContentTab tab id.
     */
    private static final UUID uuid =  UUID.fromString("05540a25-fa14-4b37-bef4-4cf1112093bb");

    public static UUID getUUID() {
        return uuid;
    }
    /**
     * Set to true at creation, so the tab reports it needs a refresh before any has happened.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private DeliveryZoneListController controller;

    public  DeliveryZoneListForm(TabHolder contentHolder, TreeItem treeItem){
        super(getUUID(), treeItem);
        objectNamesNeedRefreshing.add("delivery_zone");
        objectNamesNeedRefreshing.add("route");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/deliveryzonelist.fxml"),
                Translation.getBundle());
        // On IOException, p stays null and the tab is left without content.
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // The title always comes from the deliveryzone.list key, whatever the tree item holds.
        setText(Translation.translate("deliveryzone.list"));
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
        // Keeps first-seen order and skips names already listed; for example, route, route gives
        // [route].
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Flag and list are reset only after the controller returns normally, so a throwing
        // refresh leaves them for the next try.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    /**
     * Scans are ignored here.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
