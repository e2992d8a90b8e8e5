/*
 * Builds a content tab around the intrawarehousemovementstarelist FXML layout and connects it to
 * its controller. The constructor first registers the object names the tab cares about. It then
 * loads the layout with the translation bundle, picks the title, and calls the controller's init
 * last. Change tracking is kept here: a dirty flag plus a duplicate-free list of changed object
 * names. refreshContent forwards the list to the controller and then resets both. Barcode scans
 * are accepted and dropped.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.IntrawarehouseMovementsTareListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class IntrawarehouseMovementsTareListForm extends ContentTab implements ContentContainer {

    private IntrawarehouseMovementsTareListController controller;

    /**
     * When set, its value's text is the tab title; otherwise the tare translation key supplies it.
     */
    private TreeItem treeItem; // Пункт меню, который вызвал форму. Бывает null

    /**
     * True from the start, so the tab counts as needing data until refreshContent first runs.
     */
    private boolean dataChanged = true;
    /**
     * Collected by addChangedObjectName between refreshes and cleared after each one.
     */
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("67576e4a-ff51-11ef-9cd2-0242ac120002");

    /**
     * Static because it is called in the super(...) argument, before instance members may be
     * touched.
     */
    public static UUID getUUID() {
        return uuid;
    }

    public IntrawarehouseMovementsTareListForm(TabHolder contentHolder, TreeItem treeItem) {

        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // These names go into the list inherited from ContentTab; this set differs from the
        // product form by the tare-specific entries.
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("picklisttareitem");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("taretype");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("tarecorrection");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");

        // The resource path resolves on the classpath relative to this class, and the bundle fills
        // the layout's %key texts.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/intrawarehousemovementstarelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.setContent(p);

        // A menu-opened form shows the menu item's text, a directly opened one the translated tare
        // title.
        if (treeItem != null)
            this.setText(treeItem.getValue().toString());
        else
            this.setText(Translation.translate("menu.warehousemovements.movementsbetweenareas.tare"));

        // Only valid after load(), which creates the controller declared in the FXML.
        controller = fxmlLoader.getController();

        // Kept as the final step so the controller sees a tab whose content and title are already
        // set.
        controller.init(contentHolder, this);
    }

    /**
     * Mirrors the constructor's title logic, returning the same string the tab shows.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("menu.warehousemovements.movementsbetweenareas.tare");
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
        // Names already present are skipped, so reporting taretype twice stores it once.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames); // Здесь нужно обновить данные в таблице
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
