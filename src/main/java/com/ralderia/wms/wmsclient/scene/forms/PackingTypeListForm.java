/*
 * Builds the tab that lists packing types: the constructor loads the packing type list layout with
 * the translated resource bundle, makes it the tab content, sets a translated title and passes the
 * tab to the layout's controller. Afterwards the tab tracks a dirty flag and a list of changed
 * object names. Callers add names through addChangedObjectName, and refreshContent hands the
 * collected names to the controller, then resets the flag and the list.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.PackingTypeListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class PackingTypeListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier given to the ContentTab constructor, so every instance of this tab carries
     * the same UUID.
     */
    private static final UUID uuid = java.util.UUID.fromString("f2f9b1c6-8552-11ee-b9d1-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }
    /**
     * Starts true, so isDataChanged reports true until refreshContent has run once.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private PackingTypeListController controller;

    public PackingTypeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        // Puts "packingtype" into the inherited objectNamesNeedRefreshing collection.
        objectNamesNeedRefreshing.add("packingtype");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/packingtypelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("packingtype.list"));
        // The loader creates the controller while load runs, so it can only be fetched after load;
        // init then receives both the tab holder and this tab.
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
        // Duplicates are skipped, so adding "packingtype" twice leaves one entry.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The controller receives the accumulated names before the list is cleared and the flag
        // drops back to false.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    public ContentTabController getController() {
        return controller;
    }

}
