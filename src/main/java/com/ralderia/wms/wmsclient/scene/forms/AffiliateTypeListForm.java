/*
 * Builds a tab listing affiliate types and depends only on the affiliatetype object name. It loads
 * the affiliatetypelist FXML and wires the controller the loader created to the tab holder and
 * this tab. Changed object names then accumulate until refreshContent passes them to the
 * controller and clears them.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AffiliateTypeListController;
import com.ralderia.wms.wmsclient.controller.ContentTabController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class AffiliateTypeListForm extends ContentTab implements ContentContainer {
    private static final UUID uuid = UUID.fromString("603361ed-bfb5-4f52-a4e1-43bc45f535a0");
    public static UUID getUUID() {
        return uuid;
    }
    /**
     * Starts true, so a new tab reports pending changes until its first refreshContent.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private AffiliateTypeListController controller;
    public AffiliateTypeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        objectNamesNeedRefreshing.add("affiliatetype");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/affiliatetypelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // If loading throws IOException, the trace is printed and p stays null, so setContent
            // below receives null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("affiliatetype.list"));
        controller = (AffiliateTypeListController) fxmlLoader.getController();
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
        controller.refreshContent(changedObjectNames);
        // Both resets follow the controller call, leaving the tab with no pending changes and an
        // empty name list.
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
