/*
 * Builds a tab by loading a place-label-print layout from FXML with the translation bundle, then
 * hands the tab and its holder to the loaded controller. The constructor lists the object names
 * this tab reacts to. addChangedObjectName gathers distinct names, and refreshContent passes the
 * gathered list to the controller before clearing it, so each name collected between refreshes is
 * delivered once.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.PlaceLabelPrintController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class PlaceLabelPrintForm extends ContentTab implements ContentContainer  {
    /**
     * Fixed identifier, given to the superclass and exposed statically so code can recognise this
     * tab type without an instance.
     */
    private static final UUID uuid = UUID.fromString("8fc8203e-b685-4e41-827e-7ead0c15c8fa");

    public static UUID getUUID() {
        return uuid;
    }

    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();

    private PlaceLabelPrintController controller;

    public PlaceLabelPrintForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        // Changes to objects with these names should trigger a refresh of this tab; they go into
        // the inherited objectNamesNeedRefreshing collection.
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("sptype");
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("task");

        // The translation bundle lets resource keys in the FXML resolve to the current language.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/printplacelabellist.fxml"), Translation.getBundle());
        Parent content = null;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContent(content);

        setText(Translation.translate("storageplace.list"));

        // FXMLLoader creates the controller during load(), so this lookup and init must come after
        // the load.
        controller = fxmlLoader.getController();
        controller.init(contentHolder, this);
    }
    @Override
    public boolean isDataChanged() {
        return false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
    }

    @Override
    public void addChangedObjectName(String objectName) {
        // Duplicates are skipped: reporting "warehouse" twice leaves a single entry.
        if (!changedObjectNames.contains(objectName)) {
            this.changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The list is cleared only after the controller call, so the controller receives every
        // name gathered since the previous refresh.
        controller.refreshContent(changedObjectNames);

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
