/*
 * Shows the occupancy of storage places list as a tab. The constructor registers sixteen object
 * names whose change should mark it stale, loads the FXML layout with the translation bundle,
 * picks a title and initializes the controller with the holder and this form. Changed names
 * collect without duplicates until refreshContent hands them to the controller and resets the flag
 * and the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.OccupancyOfPlacesListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class OccupancyOfPlacesListForm extends ContentTab implements ContentContainer {
    private static final UUID uuid = UUID.fromString("0759522c-beae-11ee-a506-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so the tab counts as stale before its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private OccupancyOfPlacesListController controller;

    public OccupancyOfPlacesListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // Names are added in groups separated by blank lines: affiliate and warehouse, then
        // storage names, then items, documents and task, then corrections. All sixteen go into one
        // inherited list.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");

        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("sptype");
        objectNamesNeedRefreshing.add("storageplace");

        objectNamesNeedRefreshing.add("controllistitem");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("docorder_invoice_inventory");
        objectNamesNeedRefreshing.add("task");

        objectNamesNeedRefreshing.add("correction");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/occupancyofplaceslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // A tree item provides the title through its value's toString; a null item uses the
        // translated list title.
        if (treeItem != null) {
            setText(treeItem.getValue().toString());
        } else {
            setText(Translation.translate("occupancyofplaces.list"));
        }

        // Fetched once load has created it, then given the holder and this form.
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
        // Ignores names already recorded.
        if (!changedObjectNames.contains(objectName)) {
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The same list object goes to the controller, so it is cleared only after the call.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }
}
