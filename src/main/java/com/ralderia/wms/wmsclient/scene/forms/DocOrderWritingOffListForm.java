/*
 * Builds a tab listing write-off documents by reusing the intrawarehouse list layout and
 * controller. Before init runs, the controller is given the write-off operation type. The
 * constructor registers four watched object names and loads the FXML. The title comes from the
 * tree item, or from the translated "docorder.list" key when there is no tree item. Changes are
 * tracked in a dataChanged flag and a list of changed names; refreshContent sends the list to the
 * controller and then resets both. Barcodes are forwarded to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DocOrderIntrawarehouseListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DocOrderWritingOffListForm extends ContentTab implements ContentContainer {

    private DocOrderIntrawarehouseListController controller;
    /**
     * Kept so that getTabText can return the same title the constructor chose.
     */
    private TreeItem treeItem;
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Fixed identity of this tab type; it reaches super through the static getUUID.
     */
    private static final UUID uuid = UUID.fromString("ad8903b8-9c34-11ef-b864-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }

    public DocOrderWritingOffListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;
        objectNamesNeedRefreshing.add("docorder_writingoff");
        objectNamesNeedRefreshing.add("warehouse");
        objectNamesNeedRefreshing.add("affiliate");
        objectNamesNeedRefreshing.add("task");

        // The controller field's type has to match the controller in this FXML, or the cast on the
        // getController assignment fails.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderintrawarehouselist.fxml"), Translation.getBundle());
        Parent p = null;

        try {

            //todo При инициализации можно загрузить данные для таблиц.

            p = fxmlLoader.load();

        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);

        // A null tree item falls back to the translated "docorder.list" text; otherwise the item's
        // value text is used.
        if (treeItem != null)
            setText(treeItem.getValue().toString());
        else
            setText(Translation.translate("docorder.list"));

        controller = fxmlLoader.getController();
        // Set before init, so the operation type is already in place when init runs.
        controller.setOperationType(DocOrderType.OPERATION_TYPE_WRITINGOFF);
        controller.init(contentHolder, this);
    }

    /**
     * Same rule as the constructor's title, which keeps the two consistent.
     */
    public String getTabText() {
        if (treeItem != null)
            return treeItem.getValue().toString();
        else
            return Translation.translate("docorder.list");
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
        // Duplicate names are skipped, so each object name is listed once until the next refresh.
        if (!changedObjectNames.contains(objectName))
            changedObjectNames.add(objectName);
    }

    @Override
    public void refreshContent() {
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        // Reset after the controller call, because the controller receives this very list.
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        // Forwards each scanned barcode to the controller unchanged.
        controller.onBarcodeScanned(barcode);
    }
}
