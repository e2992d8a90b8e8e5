/*
 * Builds the tab that lists product statuses. It loads the product status list layout with the
 * translated resource bundle, sets it as the tab content with a translated title, and passes the
 * tab to the layout's controller. The tab collects changes as a dirty flag and a list of distinct
 * object names. refreshContent forwards those names to the controller and then resets both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.ProductStatusListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class ProductStatusListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier that getUUID supplies to the ContentTab constructor.
     */
    private static final UUID uuid = java.util.UUID.fromString("28e662de-e4af-4fad-bc74-beb08f85c144");

    public static UUID getUUID() {
        return uuid;
    }
    /**
     * True until refreshContent has run at least once.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private ProductStatusListController controller;

    public ProductStatusListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Adds "productstatus" to the inherited objectNamesNeedRefreshing collection.
        objectNamesNeedRefreshing.add("productstatus");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/productstatuslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("productstatus.list"));
        // The loader creates the controller only while loading, so this line must come after load.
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
        // A name that is already recorded is ignored, so a repeated "productstatus" leaves one
        // entry.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // Names go to the controller first; clearing afterwards starts an empty list for the next
        // round of changes.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }

}
