/*
 * Drives the dialog that creates or edits a warehouse, acting both as the dialog's controller and
 * as the callback for its own server requests. init fetches the affiliate list, plus the
 * warehouse's storage areas when one is being edited, and a latch lets only the final load reply
 * fill the form on the FX thread. At that point a copy of the warehouse is taken as the baseline,
 * so closing can detect unsaved edits by comparing it with a copy rebuilt from the form. Saving
 * validates the required fields, posts a rebuilt copy, then notifies other clients and closes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.PostWarehouseRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Every server reply comes back through responseDone or responseError, and the string key given to
 * each request is what tells the replies apart.
 */
public class WarehouseEditController implements EditController, NetworkCallback<Object> {

    /**
     * Each key is passed to one request and matched again in responseDone; the affiliate and
     * storage-area keys feed the form load and the save key ends the dialog.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_SAVE_WAREHOUSE = "warehouse_save";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";

    //////////////////////////////////////////////////////////////////////////////////////////////
    // FXML Markup Block

    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public TextField tfAddress;
    @FXML
    public CheckBox cbAllowMoreShipped;
    @FXML
    public TextArea taComment;
    @FXML
    public ComboBox<ClientStorageArea> cbDefectAreas;
    @FXML
    public ComboBox<ClientStorageArea> cbBufferAreas;
    @FXML
    public ComboBox<ClientStorageArea> cbTareAreas;
    @FXML
    public ComboBox<ClientStorageArea> cbUnderdeliveryAreas;
    @FXML
    public IntegerSpinner spSearchDepth;
    @FXML
    public Button bnSave;

    //////////////////////////////////////////////////////////////////////////////////////////////
    private AbstractEditDialog stage;
    /**
     * Null means a new warehouse; it stays null until the load finishes, when a fresh one with a
     * random id is created.
     */
    private Warehouse warehouse;
    /**
     * Baseline copy compared against the form in canBeClosed to decide whether to ask about
     * unsaved changes.
     */
    private Warehouse oldWarehouse;
    /**
     * Counts outstanding load replies: one for a new warehouse, two when editing, so the form is
     * filled only after every list has arrived.
     */
    private CountDownLatch requestsToSent;
    private boolean permissionToEdit;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Implements EditController

    @Override
    public Stage getStage() {
        return stage;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        // Caps code input at the length the model allows.
        tfCode.setMaxlength(Warehouse.CODE_MAX_LENGTH);

        Employee emp = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (emp.havePermission("warehouse", EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        // The affiliate stays locked for an existing warehouse as well as without write
        // permission; setAllowEdition never touches this box, so this is the only place it is set.
        cbAffiliate.setDisable(this.warehouse != null || !permissionToEdit);

        GetAffiliateListRequest affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        GetStorageAreaListForWarehouseRequest areaListForWarehouseRequest = null;

        // Starts at one for the affiliate request and becomes two when the storage-area request is
        // also sent, for example 2 when editing.
        int count = 1;
        if(this.warehouse != null) {
            areaListForWarehouseRequest = new GetStorageAreaListForWarehouseRequest(this.warehouse.getId(),
                    this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
            count++;
        }
        // The latch must exist before either request is sent, because a reply could count it down
        // straight away.
        requestsToSent = new CountDownLatch(count);

        affiliateListRequest.makeRequest();
        if(areaListForWarehouseRequest != null) areaListForWarehouseRequest.makeRequest();
        // Deferred to the FX thread, since init may be called before the controls are ready to be
        // changed.
        Platform.runLater(() -> setAllowEdition(permissionToEdit));

    }

    /**
     * For a new warehouse still loading, warehouse is null and the dialog closes without asking.
     */
    public boolean canBeClosed() {
        if (warehouse == null) return true;
        // Form values go onto a copy so that checking for changes never alters the edited
        // warehouse.
        Warehouse wh = new Warehouse(warehouse);
        setWarehouseValues(wh);

        if (wh.equals(this.oldWarehouse)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, warehouse.getName() != null ? warehouse.getName() : "");

        AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Any answer other than YES, including closing the alert, keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) return true;
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // The form is written onto a copy, so warehouse and oldWarehouse keep their loaded values
        // if the save fails.
        Warehouse wh = new Warehouse(this.warehouse);

        if (!doPresaveWarehouse(wh)) return;
        PostWarehouseRequest req = new PostWarehouseRequest(wh, this, REQ_SAVE_WAREHOUSE);
        req.makeRequest();
    }

    /**
     * Text fields are trimmed and a blank or null field becomes null, for example "  A1 " becomes
     * "A1" and "   " becomes null.
     */
    private void setWarehouseValues(Warehouse wh) {
        wh.setSearchDepth(spSearchDepth.getValue());
        wh.setAffiliate(cbAffiliate.getValue());

        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            wh.setCode(tfCode.getText().trim());
        } else wh.setCode(null);
        if (tfName.getText() != null && !tfName.getText().trim().equals("")) {
            wh.setName(tfName.getText().trim());
        } else wh.setName(null);
        if (tfAddress.getText() != null && !tfAddress.getText().trim().equals("")) {
            wh.setAddress(tfAddress.getText().trim());
        } else wh.setAddress(null);
        wh.setDefectArea(cbDefectAreas.getValue());
        wh.setBufferArea(cbBufferAreas.getValue());
        wh.setTareArea(cbTareAreas.getValue());
        wh.setUnderdeliveryArea(cbUnderdeliveryAreas.getValue());
        wh.setAllowMoreShipped(cbAllowMoreShipped.isSelected());
        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            wh.setComment(taComment.getText().trim());
        } else wh.setComment(null);

    }

    /**
     * Checks code, then name, then affiliate; the first empty one shows an error, takes the focus
     * and stops the save, so only one problem is reported per attempt.
     */
    private boolean doPresaveWarehouse(Warehouse wh) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("warehouse.code"));
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();

            tfCode.requestFocus();
            return false;
        }

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("warehouse.name"));
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();

            tfName.requestFocus();
            return false;
        }

        if (cbAffiliate.getValue() == null || cbAffiliate.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("warehouse.affiliate"));
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();

            cbAffiliate.requestFocus();
            return false;
        }

        // The copy is filled only once validation has passed.
        setWarehouseValues(wh);

        return true;
    }

    @Override
    public void handleClose() {
        // The dialog result is CANCEL only when the user agrees to drop changes or there are none.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void responseDone(Object resultInstance, String reqKey) {
        // Items are added on the FX thread, but the latch is counted down at once; because
        // runLater runs tasks in the order they were posted, the list is filled before the
        // form-filling task queued later.
        if (reqKey.equals(REQ_AFFIIATE_LIST)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
            });
            System.out.println("Affiliates loaded");
            requestsToSent.countDown();
        }

        // The same list fills all four area boxes, so each offers the same choices.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < storageAreasList.size(); i++) {
                    cbDefectAreas.getItems().add(storageAreasList.get(i));
                    cbBufferAreas.getItems().add(storageAreasList.get(i));
                    cbTareAreas.getItems().add(storageAreasList.get(i));
                    cbUnderdeliveryAreas.getItems().add(storageAreasList.get(i));
                }
            });
            requestsToSent.countDown();
        }

        if (REQ_SAVE_WAREHOUSE.equals(reqKey)) {
            // Resetting the baseline means a close check after saving does not ask about unsaved
            // changes.
            this.oldWarehouse = new Warehouse(warehouse);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                // Tells other clients that warehouse data changed, then closes the dialog with
                // result OK.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("warehouse");
                stage.close();
            });
            return;
        }


        // Every load reply passes here, but only the one that brings the count to zero goes on to
        // fill the form.
        if(requestsToSent.getCount() != 0) return;

        try {
            // The count is already zero here, so this wait returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            if (warehouse != null) {
                stage.setMainTitleText(warehouse.getName());
                // Selection relies on the affiliate list already being in the box, which the order
                // of queued FX tasks ensures.
                cbAffiliate.getSelectionModel().select(warehouse.getAffiliate());
                tfCode.setText(warehouse.getCode());
                tfName.setText(warehouse.getName());
                tfAddress.setText(warehouse.getAddress());
                spSearchDepth.getValueFactory().setValue(warehouse.getSearchDepth());

                if (warehouse.getDefectArea() != null) {
                    // A wrapper is built from the warehouse's area so the combo box can match it
                    // by equals against the loaded entries.
                    ClientStorageArea defectArea = new ClientStorageArea(warehouse.getDefectArea());
                    cbDefectAreas.getSelectionModel().select(defectArea);
                }
                if (warehouse.getBufferArea() != null) {
                    ClientStorageArea bufferArea = new ClientStorageArea(warehouse.getBufferArea());
                    cbBufferAreas.getSelectionModel().select(bufferArea);
                }
                if (warehouse.getTareArea() != null) {
                    ClientStorageArea tareArea = new ClientStorageArea(warehouse.getTareArea());
                    cbTareAreas.getSelectionModel().select(tareArea);
                }
                if (warehouse.getUnderdeliveryArea() != null) {
                    ClientStorageArea underdeliveryArea = new ClientStorageArea(warehouse.getUnderdeliveryArea());
                    cbUnderdeliveryAreas.getSelectionModel().select(underdeliveryArea);
                }
                cbAllowMoreShipped.setSelected(warehouse.isAllowMoreShipped());
                taComment.setText(warehouse.getComment() != null ? warehouse.getComment() : "");
            } else {
                // A new warehouse gets its id on the client and a default search depth of 10.
                warehouse = new Warehouse();
                warehouse.setId(UUID.randomUUID());
                spSearchDepth.getValueFactory().setValue(10);
            }
            // The baseline is taken after the fields are filled, so an untouched form compares
            // equal to it.
            this.oldWarehouse = new Warehouse(warehouse);
        });
    }

    /**
     * The error body is read as a ServerResponse, and its message key is translated for the alert.
     */
    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // If the body is not a readable ServerResponse, resp stays null and the raw body is shown
        // instead, falling back to a generic translated message when there is no body either.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");
        // The callback may run off the FX thread, so the alert is opened through runLater.
        Platform.runLater(()-> {
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    @Override
    public void setAllowEdition(boolean allow) {
        // Every editable control except the affiliate box follows the permission.
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        tfAddress.setDisable(!allow);
        cbDefectAreas.setDisable(!allow);
        cbBufferAreas.setDisable(!allow);
        cbTareAreas.setDisable(!allow);
        cbUnderdeliveryAreas.setDisable(!allow);
        spSearchDepth.setDisable(!allow);
        cbAllowMoreShipped.setDisable(!allow);
        taComment.setDisable(!allow);

        // Without permission the save button is hidden rather than just disabled.
        bnSave.setVisible(allow);
    }
}
