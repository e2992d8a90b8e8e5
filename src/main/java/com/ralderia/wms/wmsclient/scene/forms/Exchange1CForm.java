/*
 * Builds the exchange report tab, which watches the "exchange_1c_report" object name. The
 * constructor loads the report FXML with the translated bundle, sets the content and the title
 * from the "menu.operationalreports.exchangeinterfaceerrors" key, and then calls the controller's
 * init with the tab holder and itself. refreshContent passes the collected changed names to the
 * controller and then resets them and the dataChanged flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.Exchange1CController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class Exchange1CForm extends ContentTab implements ContentContainer {

    /**
     * Fixed identity of this tab type, passed to super by the static getUUID.
     */
    private static final UUID uuid = UUID.fromString("35588dd1-00e3-483e-a66c-d49ffdd53225");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so the report counts as changed until it is first refreshed.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private Exchange1CController controller;

    public Exchange1CForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        //Объекты, которые требуют обновления текущей
        objectNamesNeedRefreshing.add("exchange_1c_report");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/exchange1creport.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // On IOException the stack trace is printed and p remains null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("menu.operationalreports.exchangeinterfaceerrors"));
        // The controller is created during load, so it can only be read here, after load.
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
        // A name already in the list is not added again.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // Cleared after the call, because the controller was given this list object.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Empty; barcode scans are not used by this tab.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
