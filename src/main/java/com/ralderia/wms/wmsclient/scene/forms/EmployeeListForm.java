/*
 * Builds the employee list tab, which watches only the "employee" object name. The constructor
 * loads the FXML layout with the translated bundle, sets the content and the translated
 * "employee.list" title, and then calls the controller's init with the tab holder and itself. A
 * dataChanged flag and a list of changed names collect notices until refreshContent forwards them
 * and resets both.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.EmployeeListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

//todo Реализовать сохранение состояния таблицы при переходе на другую вкладку.
public class EmployeeListForm extends ContentTab implements ContentContainer {
    /**
     * Fixed identity of this tab type; getUUID is static so that it can be passed to super.
     */
    private static final UUID uuid = UUID.fromString("7e888207-a4d2-4d6f-88dc-714b61760349");

    public static UUID getUUID() {
        return uuid;
    }

    /**
     * Starts true, so the tab reports pending changes until its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private EmployeeListController controller;

    public EmployeeListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);

        //Объекты, которые требуют обновления текущей
        objectNamesNeedRefreshing.add("employee");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/employeelist.fxml"), Translation.getBundle());
        Parent p = null;
        try {
            // On IOException the trace is printed and the constructor continues with p as null.
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        setText(Translation.translate("employee.list"));

        // FXMLLoader builds the controller during load, so it is only available from this point.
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
        // The contains check keeps each name in the list only once.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // The list is cleared after the call, because clearing it earlier would send the
        // controller nothing.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    /**
     * Empty, so barcodes scanned while this tab is active are ignored.
     */
    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
