/*
 * Builds a content tab around the intrawarehousemovementslist FXML layout and wires it to its
 * controller. The constructor registers the object names this tab reacts to, loads the layout with
 * the translation bundle, sets the tab title, and finally hands the holder and itself to the
 * controller. Callers record changes through setDataChanged and addChangedObjectName.
 * refreshContent then passes the gathered names to the controller once and resets both. Barcode
 * scans reach this tab but are ignored.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.IntrawarehouseMovementsListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class IntrawarehouseMovementsListForm extends ContentTab implements ContentContainer {

    private IntrawarehouseMovementsListController controller;

    /**
     * Its value's text becomes the tab title; when it is absent a translated default is used
     * instead.
     */
    private TreeItem treeItem; // Пункт меню, который вызвал форму. Бывает null

    /**
     * Starts true so a freshly opened tab reports pending data until the first refreshContent call
     * resets it.
     */
    private boolean dataChanged = true;
    /**
     * Names reported since the last refresh, kept without duplicates and emptied by
     * refreshContent.
     */
    private List<String> changedObjectNames = new ArrayList<>();
    private static final UUID uuid = UUID.fromString("d12bda44-00d9-11ef-92c8-0242ac120002");

    /**
     * Static, so the constructor can call it inside super(...), where instance members are not yet
     * usable, and the id can be read without an instance.
     */
    public static UUID getUUID() {
        return uuid;
    }

    public IntrawarehouseMovementsListForm(TabHolder contentHolder, TreeItem treeItem) {

        super(getUUID(), treeItem);

        this.treeItem = treeItem;

        // Registers, in the list inherited from ContentTab, the object names whose changes concern
        // this tab.
        objectNamesNeedRefreshing.add("storageplace");
        objectNamesNeedRefreshing.add("storagearea");
        objectNamesNeedRefreshing.add("picklistitem");
        objectNamesNeedRefreshing.add("quality");
        objectNamesNeedRefreshing.add("product");
        objectNamesNeedRefreshing.add("assignment");
        objectNamesNeedRefreshing.add("docorder_invoice_income");
        objectNamesNeedRefreshing.add("docorder_invoice_expense");
        objectNamesNeedRefreshing.add("task");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("correction");
        objectNamesNeedRefreshing.add("correction_docorder_invoice_income");

        // The bundle lets the layout resolve its %key texts in the current translation.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/intrawarehousemovementslist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.setContent(p);

        if (treeItem != null)
            this.setText(treeItem.getValue().toString());
        else
            this.setText(Translation.translate("menu.warehousemovements.movementsbetweenareas.product"));

        // FXMLLoader only has a controller after load() has run, so this must stay below the load
        // call.
        controller = fxmlLoader.getController();

        // Runs last, after content and title are in place, giving the controller the tab holder
        // and this form.
        controller.init(contentHolder, this);
    }

    /**
     * Repeats the constructor's title choice, so it yields the same text the tab was given.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("menu.warehousemovements.movementsbetweenareas.product");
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
        // The contains check keeps each name once: adding product, product, task leaves [product,
        // task].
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
