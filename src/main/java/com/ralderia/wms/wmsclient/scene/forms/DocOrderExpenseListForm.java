/*
 * Tab listing expense document orders. The constructor registers the eight object names the list
 * depends on and loads the shared document order layout. It titles the tab from the tree item or a
 * translated fallback, sets the expense operation type and then calls init. Changed names collect
 * without repeats until refreshContent sends them to the controller and resets the state. Barcode
 * scans are passed through to the controller.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.DocOrderListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class DocOrderExpenseListForm extends ContentTab implements ContentContainer{

    private DocOrderListController controller;
    /**
     * Same object as the tree item held by ContentTab, kept here for getTabText.
     */
    private TreeItem treeItem;
    /**
     * Starts true, so the new tab reports pending data.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    /**
     * One id for every instance, used as the ContentTab tab id.
     */
    private static final UUID uuid =  UUID.fromString("6567227e-cb7c-11ee-a506-0242ac120002");

    public static UUID getUUID() {
        return uuid;
    }


    public DocOrderExpenseListForm(TabHolder contentHolder, TreeItem treeItem) {
        super(getUUID(), treeItem);
        this.treeItem = treeItem;

        // The inherited HashSet keeps one copy of each of the eight names.
        objectNamesNeedRefreshing.add("docorder_expense");//Заявка на расход товара
        objectNamesNeedRefreshing.add("warehouse");//список складов правой части
        objectNamesNeedRefreshing.add("affiliate");// организация
        objectNamesNeedRefreshing.add("counterparty");// контрагент
        objectNamesNeedRefreshing.add("quality");// список качеств для qtycar
        objectNamesNeedRefreshing.add("product");// список продуктов
        objectNamesNeedRefreshing.add("staticroute");
        objectNamesNeedRefreshing.add("task");

        // Loads the general document order list layout, not an expense-specific one.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/docorderlist.fxml"),//при возникновенни проблем с формой надо проверить название формы
                Translation.getBundle());
        // On IOException, p stays null and the tab is set to show no content.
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

        this.controller = (DocOrderListController) fxmlLoader.getController();
        // Chosen before init so the expense type is already set when init runs.
        this.controller.setOperationType(DocOrderType.OPERATION_TYPE_EXPENSE);
        this.controller.init(contentHolder, this);
    }

    /**
     * Gives the same result as the constructor's title logic. A treeItem of null yields the
     * translated docorder.list text.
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
        // Only the first occurrence is stored; for example, product, product, task gives [product,
        // task].
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // If the controller throws, the flag stays true and the names remain for the next refresh.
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
        // Forwards every scan to the controller without filtering.
        controller.onBarcodeScanned(barcode);
    }
}
