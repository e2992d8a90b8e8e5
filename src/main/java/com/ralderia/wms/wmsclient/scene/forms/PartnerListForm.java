/*
 * Builds the tab that lists partners by loading the partner list layout with the translated
 * resource bundle, titling the tab and passing it to the layout's controller. The tab keeps a
 * dirty flag and a deduplicated list of changed object names. refreshContent passes that list to
 * the controller and then resets both. Unlike several sibling forms, it exposes its UUID as a
 * public constant instead of a getter. It also overrides getStyleableNode, which only delegates to
 * the superclass.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.PartnerListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class PartnerListForm extends ContentTab implements ContentContainer {
    /**
     * Public constant that is passed straight to the ContentTab constructor, so all partner list
     * tabs share one identifier.
     */
    public static final UUID uuid = UUID.fromString("dfca2e70-e32d-11ef-9cd2-0242ac120002");
    /**
     * True from construction until the first refreshContent call.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private PartnerListController controller;

    public PartnerListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(uuid, treeItem);
        // Places "partner" in the inherited objectNamesNeedRefreshing collection.
        objectNamesNeedRefreshing.add("partner");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/partnerlist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = (Parent) fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("partners.list"));
        // Only available after load, because the loader creates the controller while reading the
        // layout.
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
    public void addChangedObjectName(String objectName) {
        // A name already present is not added again, so two calls with "partner" keep one entry.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        // The names gathered since the last refresh go to the controller first, then the flag and
        // list are reset for the next round.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public Node getStyleableNode() { return super.getStyleableNode(); }

    public PartnerListController getController() {
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
