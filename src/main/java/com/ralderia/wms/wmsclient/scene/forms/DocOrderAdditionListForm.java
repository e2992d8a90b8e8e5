/*
 * Tab listing addition document orders. The constructor registers watched object names and loads
 * the intrawarehouse list layout. It takes its title from the tree item or a translated fallback,
 * sets the addition operation type and only then calls init. Changed names gather until
 * refreshContent hands them to the controller. Barcode scans go straight to the controller as
 * well.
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

public class DocOrderAdditionListForm extends ContentTab implements ContentContainer {
    private DocOrderIntrawarehouseListController controller;
    /**
     * A second reference to the same tree item ContentTab stores, read by getTabText.
     */
    private TreeItem treeItem;
    /**
     * Starts true so the tab is treated as stale until its first refresh.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * Fixed id shared by all instances and passed to ContentTab.
     */
    private static final UUID uuid =  UUID.fromString("f9458162-9c59-11ef-b864-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }


    public DocOrderAdditionListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;

        objectNamesNeedRefreshing.add("docorder_addition");
        objectNamesNeedRefreshing.add("warehouse");//список складов правой части
        objectNamesNeedRefreshing.add("affiliate");// организация
        objectNamesNeedRefreshing.add("task");

        // The layout loaded is the intrawarehouse list, the same one the controller type is named
        // after.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderintrawarehouselist.fxml"),//при возникновенни проблем с формой надо проверить название формы
                Translation.getBundle());
        // A failed load leaves p null after printing the trace.
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        if(treeItem != null){
            setText(treeItem.getValue().toString());
        }
        else {
            setText(Translation.translate("docorder.list"));
        }

        this.controller = (DocOrderIntrawarehouseListController) fxmlLoader.getController();
        // Set before init so the operation type is in place while init runs.
        this.controller.setOperationType(DocOrderType.OPERATION_TYPE_ADDITION);//4 - это сейчас для добавления таблицы
        this.controller.init(contentHolder, this);
    }

    /**
     * Recomputes the title the constructor chose from the same inputs. It does not read the tab's
     * current text, so a later setText is not reflected here.
     */
    public String getTabText(){
        if(treeItem != null){
            return treeItem.getValue().toString();
        }
        else {
            return Translation.translate("docorder.list");
        }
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
        // Duplicates are skipped, so each name reaches the controller at most once per refresh.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // Clearing happens after the call, so a reference the controller keeps to this list ends
        // up empty.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        // The barcode is forwarded unchanged; what happens next is up to the controller.
        controller.onBarcodeScanned(barcode);
    }
}
