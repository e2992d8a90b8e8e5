/*
 * Builds a tab listing assignment-area settings and depends on the assignmentareassettings and
 * warehouse object names. The constructor loads the FXML layout, titles the tab from the tree item
 * or a translated fallback, and initialises the controller the loader created. Afterwards, changed
 * names pile up without duplicates until refreshContent hands them to the controller and resets
 * the pending state.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AssignmentAreasSettingsListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class AssignmentAreasSettingsListForm extends ContentTab implements ContentContainer {
    private static final UUID uuid = UUID.fromString("ee782358-5355-11f0-9fe2-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private AssignmentAreasSettingsListController controller;
    public AssignmentAreasSettingsListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        objectNamesNeedRefreshing.add("assignmentareassettings");
        objectNamesNeedRefreshing.add("warehouse");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/assignmentareassettingslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // With a tree item, the title is the text of its value, which must not be null; without
        // one, the translated list caption is used.
        if(treeItem != null){
            setText(treeItem.getValue().toString());
        }else {
            setText(Translation.translate("assignmentareassettings.list"));
        }
        // Must come after load, because the loader creates the controller; the cast fails if the
        // FXML names another controller class.
        controller = (AssignmentAreasSettingsListController) fxmlLoader.getController();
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
        // The contains check keeps duplicates out, so a name reported twice is still sent only
        // once.
        if(!changedObjectNames.contains(objectName)) changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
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
