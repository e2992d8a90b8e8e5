/*
 * Extends the retail warehouse multi-select dialog so the user can tick several retail warehouses
 * and give all of them one set of add-gathering settings. init passes the stage and type to the
 * superclass, then asks asynchronously for expense order types. responseDone keeps the types with
 * ids "2" and "6" as the shipment and moving-from-warehouse types, and ticks the first table row
 * once rows exist. handleSaveChoice builds one AddGatheringRetailWarehouse per chosen warehouse
 * and per ticked order type, hands the list to the owning AddGatheringRetailWarehouseChoiceDialog
 * and closes it. Saving before the order type reply arrives leaves the order type of each record
 * at whatever the two fields hold then.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.AddGatheringRetailWarehouse;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AddGatheringRetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

/**
 * Controller for dialog to choose a list of retail warehouse with special params:
 * 1. To select retail warehouses
 * 2. Parameters will be applied to retail warehouses:
 *     1. doc order type from list : shipment or moving from warehouse
 *     2. flags: allow add gathering, allow add gathering in different storage areas
 *     3. maximum number of add gathering orders
 *     4. order complete percent to create add gathering order
 * For choosing retail warehouses we use component Retail Warehouse Choice, and just add controls to flags as described in No.2
 */
public class AddGatheringRetailWarehouseChoiceController extends RetailWarehouseChoiceController {

    /**
     * Request key that lets responseDone recognise the order type reply among other replies to
     * this callback.
     */
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";

    @FXML
    public CheckBox cbShipment;
    @FXML
    public CheckBox cbMovingFromWarehouse;
    @FXML
    private CheckBox cbAllowAddCollection;
    @FXML
    private CheckBox cbAddCollectionAlterPlaces;
    @FXML
    private IntegerSpinner spinMaxGatheringCount;
    @FXML
    private IntegerSpinner spinMinOrderComplete;

    /**
     * Warehouses ticked at the last save attempt. It is null before the first attempt and keeps
     * its value even when the attempt is rejected.
     */
    private List<RetailWarehouse> selectedRetailWarehouses;
    /**
     * Set from the order type reply. It stays null when no returned type has the matching id.
     */
    private DocOrderType orderTypeShipment;
    private DocOrderType orderTypeMovingFromWarehouse;
    /**
     * Output list, emptied at the start of every save attempt, so a rejected attempt leaves it
     * empty.
     */
    private List<AddGatheringRetailWarehouse> addGatheringRetailWarehouses = new ArrayList<>();
    private ClientStorageArea storageArea;
    private Stage stage;
    /**
     * Guards the one-time preselection, so a user who unticks the first row does not see it ticked
     * again by a later response.
     */
    private boolean firstRowPreselected;

    public AddGatheringRetailWarehouseChoiceController() {
        // Uses the cached multi-select retail warehouse metadata as the inherited modelMetaData.
        modelMetaData = ModelMetaDataCache.getInstance().get("retailwarehouse_choice_multiselect");
    }

    public List<RetailWarehouse> getSelectedRetailWarehouses() {
        return selectedRetailWarehouses;
    }

    public List<AddGatheringRetailWarehouse> getAddGatheringRetailWarehouses() {
        return addGatheringRetailWarehouses;
    }

    public void setStorageArea(ClientStorageArea storageArea) {
        this.storageArea = storageArea;
    }

    public ClientStorageArea getStorageArea() {
        return storageArea;
    }

    @Override
    public void init(AbstractEditDialog stage, Integer type) {
        // The superclass is initialised before the stage is stored and before the order type
        // request is fired. The reply comes back later through responseDone.
        super.init(stage, type);
        this.stage = stage;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest =
                new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(DocOrderType.OPERATION_TYPE_EXPENSE), this, REQ_DOCORDER_TYPE_LIST);
        typeListRequest.makeRequest();
    }

    public void handleSaveChoice(ActionEvent actionEvent) {
        addGatheringRetailWarehouses.clear();
        // Only rows whose own selected flag is set are taken. Highlighting a row in the table does
        // not count.
        List<RetailWarehouse> selectedList = retailWarehouseListTable.getItems().stream().filter(rw -> rw.isSelected()).collect(Collectors.toList());
        selectedRetailWarehouses = selectedList;
        // With no warehouse chosen, an error is shown and the dialog stays open without handing
        // anything back.
        if (selectedRetailWarehouses.size() == 0) {
            String msg = Translation.translate("retailwarehouse.choice");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // Without a ticked order type no record could be built, so the save is refused.
        if (!cbShipment.isSelected() && !cbMovingFromWarehouse.isSelected()) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // Records are built per warehouse, shipment before moving. For example, 2 warehouses with
        // both boxes ticked give 4 records: w1-shipment, w1-moving, w2-shipment, w2-moving. The
        // flags and spinner values are the same in all of them.
        for (RetailWarehouse rw : selectedRetailWarehouses) {
            if (cbShipment.isSelected()) {
                AddGatheringRetailWarehouse agrw = new AddGatheringRetailWarehouse();
                agrw.setRetailWarehouse(rw);
                agrw.setOrderType(this.orderTypeShipment);
                agrw.setAllowAddGathering(cbAllowAddCollection.isSelected());
                agrw.setAllowAddGatheringAltPlaces(cbAddCollectionAlterPlaces.isSelected());
                agrw.setMaxAddGatheringCount(spinMaxGatheringCount.getValue().intValue());
                agrw.setMinCompletionForAddGathering(spinMinOrderComplete.getValue().intValue());
                addGatheringRetailWarehouses.add(agrw);
            }
            if (cbMovingFromWarehouse.isSelected()) {
                AddGatheringRetailWarehouse agrw = new AddGatheringRetailWarehouse();
                agrw.setRetailWarehouse(rw);
                agrw.setOrderType(this.orderTypeMovingFromWarehouse);
                agrw.setAllowAddGathering(cbAllowAddCollection.isSelected());
                agrw.setAllowAddGatheringAltPlaces(cbAddCollectionAlterPlaces.isSelected());
                agrw.setMaxAddGatheringCount(spinMaxGatheringCount.getValue().intValue());
                agrw.setMinCompletionForAddGathering(spinMinOrderComplete.getValue().intValue());
                addGatheringRetailWarehouses.add(agrw);
            }
        }
        ((AddGatheringRetailWarehouseChoiceDialog)getStage()).setAddGatheringRetailWarehouses(addGatheringRetailWarehouses);
        getStage().close();
    }


    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The result is cast to a DocOrderType list only for the order type key. Every other reply
        // is left to the superclass.
        if (reqKey.equals(REQ_DOCORDER_TYPE_LIST)) {
            List<DocOrderType> typeList = (List<DocOrderType>)resultInstance;
            // Matching compares string ids, and a later duplicate id replaces an earlier one.
            for(int i=0; i<typeList.size(); i++) {
                if (typeList.get(i).getId().equals("2"))
                    orderTypeShipment = typeList.get(i);
                if (typeList.get(i).getId().equals("6"))
                    orderTypeMovingFromWarehouse = typeList.get(i);
            }
        }
        // Runs for every response key, including the order type list. The first row is selected
        // only the first time the table is not empty, after the superclass has put the rows in.
        super.responseDone(resultInstance, reqKey);
        // runLater moves the table change onto the JavaFX application thread, whichever thread
        // delivered the reply.
        Platform.runLater(() -> {
            if (!firstRowPreselected && !retailWarehouseListTable.getItems().isEmpty()) {
                retailWarehouseListTable.getItems().get(0).setSelected(true);
                retailWarehouseListTable.refresh();
                firstRowPreselected = true;
            }
        });
    }
}
