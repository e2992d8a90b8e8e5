/*
 * Builds a tab listing affiliates. The constructor registers the object names the tab depends on,
 * loads the layout and controller from an FXML resource, and then hands the controller the tab
 * holder and the tab itself. After that, changed object names are collected through
 * addChangedObjectName and delivered together by refreshContent, which then resets the pending
 * state.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AffiliateListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class AffiliateListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identifier shared by every instance of this class and passed to the ContentTab
     * constructor.
     */
    private static final UUID uuid = UUID.fromString("4647f4a6-5dc5-11ee-8c99-0242ac120002");
    public static UUID getUUID() {
        return uuid;
    }
    private boolean dataChanged = true;
    /**
     * Holds each name once, in arrival order; for example, adding warehouse, warehouse, affiliate
     * leaves [warehouse, affiliate].
     */
    private List<String> changedObjectNames = new ArrayList<>();
    private AffiliateListController controller;
    public AffiliateListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        objectNamesNeedRefreshing.add("affiliatetype");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("employee");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/affiliatelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("affiliate.list"));
        // The loader creates the controller during load, so this line must come after it; the cast
        // requires the FXML to declare this controller type.
        controller = (AffiliateListController) fxmlLoader.getController();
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
        if(!changedObjectNames.contains(objectName)) changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The controller receives the same list object that is cleared below, so the clear must
        // come after this call.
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
