/*
 * Tab showing the counterparty list. It watches counterparty and static route objects, loads its
 * FXML view, uses a fixed translated title and initialises the controller with the tab holder and
 * itself. Changed object names accumulate without repeats until refreshContent forwards them to
 * the controller and resets the buffer and the flag.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ContentTabController;
import com.ralderia.wms.wmsclient.controller.CounterpartyListController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TreeItem;

public class CounterpartyListForm extends ContentTab implements ContentContainer {
    /**
     * Public constant, without a getter, passed straight to ContentTab, so every instance shares
     * this tab id.
     */
    public static final UUID uuid = UUID.fromString("2c7bd551-3a57-4567-9457-5684a96835d1");
    /**
     * Starts true so the first check reports that the tab still needs data.
     */
    private boolean dataChanged = true;
    private List<String> changedObjectNames = new ArrayList<>();
    private CounterpartyListController controller;

    public  CounterpartyListForm(TabHolder contentHolder, TreeItem treeItem){
        super(uuid, treeItem);
        objectNamesNeedRefreshing.add("counterparty");
        objectNamesNeedRefreshing.add("staticroute");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/counterpartylist.fxml"),
                Translation.getBundle());
        // A failed load leaves p null after printing the trace, so the tab shows nothing.
        Parent p = null;
        try {
            p = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContent(p);
        // The title ignores the tree item and always comes from the counterparties.list key; the
        // tree item is only stored by ContentTab.
        setText(Translation.translate("counterparties.list"));
        this.controller = fxmlLoader.getController();
        this.controller.init(contentHolder, this);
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
        // Only names not yet present are appended, keeping first-seen order.
        if(!changedObjectNames.contains(objectName)){
            changedObjectNames.add(objectName);
        }
    }

    @Override
    public void refreshContent() {
        // The reset happens after the controller call, so an exception there keeps the pending
        // names.
        controller.refreshContent(changedObjectNames);
        dataChanged = false;
        changedObjectNames.clear();
    }

    /**
     * Returns exactly what Tab returns.
     */
    @Override
    public Node getStyleableNode() {
        return super.getStyleableNode();
    }

    @Override
    public ContentTabController getController() {
        return this.controller;
    }

    @Override
    public void onBarcodeScanned(String barcode) {

    }
}
