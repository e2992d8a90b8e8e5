/*
 * Creates the vehicle list tab and links it to the controller built from its FXML, registering
 * vehicle, counterparty and route in the inherited refresh collection. Other code marks the tab as
 * changed with setDataChanged and adds names with addChangedObjectName. refreshContent forwards
 * the gathered names to the controller and then resets both. Barcode scans have no effect here.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.VehicleListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class VehicleListForm extends ContentTab implements ContentContainer {

    /**
     * Constant identity for this tab type, handed to the ContentTab constructor.
     */
    private static final UUID uuid = UUID.fromString("21bab1da-ba1e-4836-b844-55e2efbe3623");
    public static UUID getUUID() {
        return uuid;
    }

    private boolean dataChanged = true;
    /**
     * Holds each changed name once, in the order it was first reported, between refreshes.
     */
    private List<String> changedObjectNames = new ArrayList<>();
    private VehicleListController controller;

    public VehicleListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        objectNamesNeedRefreshing.add("vehicle");
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("route");

        // Finds the view on the classpath and applies the Translation bundle to its resource keys.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/vehiclelist.fxml"),
                Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // The title always comes from the translated "vehicle.list" key; the tree item is only
        // passed to the superclass.
        setText(Translation.translate("vehicle.list"));

        // The cast must match the controller class declared in vehiclelist.fxml, or it fails with
        // ClassCastException.
        this.controller = (VehicleListController) fxmlLoader.getController();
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
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);

        // The reset happens only after the controller call, so a refresh that throws leaves the
        // tab still marked changed, with its names intact.
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }

}
