/*
 * Drives a dialog that creates or edits a warehouse's allow-more-receipted flag, where the
 * warehouse is picked through an affiliate combo box and then a warehouse combo box. init requests
 * the affiliates: all of them for an admin, otherwise those of the current employee. Selecting an
 * affiliate requests its warehouses, and both responses arrive through responseDone, which fills
 * the combos on the FX thread. A latch counts the responses still expected; once it reaches zero
 * the record is created or locked and snapshotted for the unsaved-change check. On OK the
 * selections are validated, checked against other records for the same warehouse and copied into
 * the record.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.CounterpartyAllowMoreReceipted;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterpartyAllowMoreReceiptedEditController
        implements EditDialogController<CounterpartyAllowMoreReceipted>, NetworkCallback<Object> {
    /**
     * Request keys passed to each request and matched in responseDone to tell the responses apart.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final Logger logger = LoggerFactory.getLogger(CounterpartyAllowMoreReceiptedEditController.class);
    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckBox cbAllowMoreReceipted;
    @FXML
    public Button bnSave;
    private CounterpartyAllowMoreReceipted allowMoreReceipted;
    private CounterpartyAllowMoreReceipted oldAllowMoreReceipted;
    /**
     * Other records, searched for the same warehouse on OK, so it must be set before OK is
     * pressed.
     */
    private List<CounterpartyAllowMoreReceipted> counterpartyAllowMoreReceiptedList;
    private AbstractEditDialog stage;
    /**
     * Counts the responses still expected before initialization completes: one for a new record
     * (affiliates only) and two for an existing one (affiliates, then the warehouses of its
     * selected affiliate). Extra responses after it reaches zero leave it at zero.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    /**
     * Read in responseDone outside the Platform.runLater blocks that write it. Until it is set,
     * responses reselect the record's own affiliate and warehouse; afterwards they only
     * auto-select a single entry.
     */
    private volatile boolean initialized = false;

    public CounterpartyAllowMoreReceipted getAllowMoreReceipted() {
        return allowMoreReceipted;
    }

    public Stage getStage() {
        return stage;
    }

    public void setCounterpartyAllowMoreReceiptedList(List<CounterpartyAllowMoreReceipted> counterpartyAllowMoreReceiptedList) {
        this.counterpartyAllowMoreReceiptedList = counterpartyAllowMoreReceiptedList;
    }

    private void loadWarehouses(UUID affiliateId) {
        // The list is cleared before the request so warehouses of a previously chosen affiliate
        // never stay. responseDone clears it again before adding, so an earlier response cannot
        // leave its warehouses behind.
        cbWarehouse.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    @Override
    public void init(CounterpartyAllowMoreReceipted allowMoreReceipted, AbstractEditDialog stage) {
        this.allowMoreReceipted = allowMoreReceipted;
        this.stage = stage;
        this.currEmployee = Session.getInstance().getEmployee();

        // Each non-null affiliate selection, whether made by the user or by responseDone, sends a
        // warehouse request for that affiliate.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadWarehouses(newValue.getId());
            }
        });

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Exactly one of the two affiliate requests is built and sent, depending on whether the
        // current user is an admin.
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        // A new record starts with the flag checked and waits only for the affiliate response; an
        // existing record also waits for the warehouse response.
        if (this.allowMoreReceipted == null) {
            requestsToSent = new CountDownLatch(1);
            cbAllowMoreReceipted.setSelected(true);
        } else {
            requestsToSent = new CountDownLatch(2);
        }
        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();

        // Queued on the FX thread; editing requires the WRITE permission on
        // counterpartyallowmorereceipted.
        Platform.runLater(() -> setAllowEdition(currEmployee.havePermission("counterpartyallowmorereceipted", EmployeePermissions.Permission.WRITE)));
    }

    /**
     * Copies only the checkbox and the warehouse into the record; the affiliate is not written
     * here.
     */
    public void setAllowMoreReceiptedValues(CounterpartyAllowMoreReceipted camr) {
        camr.setAllowMoreReceipted(cbAllowMoreReceipted.isSelected());
        camr.setWarehouse(cbWarehouse.getValue());
    }

    /**
     * Rejects a warehouse that another record already uses. When the record being edited already
     * holds the selected warehouse, the whole check passes, so keeping its own warehouse never
     * clashes. Example: a record on warehouse A changed to B fails if any list entry is on B.
     */
    private boolean checkPivotAddresses() {
        Warehouse warehouse = cbWarehouse.getValue();

        for (CounterpartyAllowMoreReceipted camr : counterpartyAllowMoreReceiptedList) {
            if (!((allowMoreReceipted.getWarehouse() != null) && allowMoreReceipted.getWarehouse().getId().equals(warehouse.getId())) &&
                    (camr.getWarehouse().getId().equals(warehouse.getId()))) {
                String msg = Translation.translate("error.notuniqye.counterpartiyallowmorereceipted.warehouse");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                        msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }

        return true;
    }

    /**
     * Affiliate and warehouse must both be chosen before the uniqueness check runs. Only when all
     * checks pass is the record updated, so a rejected OK leaves it unchanged.
     */
    private boolean doPreSaveAllowMoreReceipted() {
        if (cbAffiliate.getValue() == null) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("productstoragepivotaddress.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAffiliate.requestFocus();
            return false;
        }

        if (cbWarehouse.getValue() == null) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("productstoragepivotaddress.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }

        if (!checkPivotAddresses()) {
            return false;
        }

        setAllowMoreReceiptedValues(allowMoreReceipted);
        return true;
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSaveAllowMoreReceipted())
            return;
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Compares a copy holding the current checkbox and warehouse with the snapshot taken at
     * initialization; any difference asks the user to confirm discarding the changes.
     */
    @Override
    public boolean canBeClosed() {
        CounterpartyAllowMoreReceipted camr = new CounterpartyAllowMoreReceipted(allowMoreReceipted);
        setAllowMoreReceiptedValues(camr);

        if (camr.equals(oldAllowMoreReceipted)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, Translation.translate("counterpartyallowmorereceipted.this.save"));
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // For the affiliate response, the items are added and a selection is made on the FX
        // thread, while the latch is counted down at once on the calling thread.
        if (reqKey.equals(REQ_AFFIIATE_LIST) || (reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE))) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                // Before initialization an existing record reselects its own affiliate. Otherwise
                // a lone affiliate is picked automatically, and any other count leaves the combo
                // empty. Each selection starts a warehouse request through the listener set in
                // init.
                if (!initialized && ((allowMoreReceipted != null) && (allowMoreReceipted.getAffiliate() != null))) {
                    cbAffiliate.getSelectionModel().select(allowMoreReceipted.getAffiliate());
                } else if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                } else {
                    cbAffiliate.getSelectionModel().select(null);
                }
                logger.debug("Affiliates loaded");
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }
                // Same rule as for affiliates: the record's own warehouse before initialization, a
                // lone entry automatically, otherwise no selection.
                if (!initialized && ((allowMoreReceipted != null) && (allowMoreReceipted.getWarehouse() != null))) {
                    cbWarehouse.getSelectionModel().select(allowMoreReceipted.getWarehouse());
                } else if (warehouseList.size() == 1) {
                    cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                    // A new record with one affiliate finishes initializing after the affiliate
                    // response alone, so its snapshot has no warehouse. When the single warehouse
                    // is then auto-selected, the snapshot gets it too, so closing without changes
                    // does not ask for confirmation.
                    if (initialized && (oldAllowMoreReceipted.getWarehouse() == null) && (cbAffiliate.getItems().size() == 1)) {
                        oldAllowMoreReceipted.setWarehouse(warehouseList.get(0));
                    }
                } else {
                    cbWarehouse.getSelectionModel().select(null);
                }
                logger.debug("Warehouses loaded");
            });
            requestsToSent.countDown();
        }

        // Runs once the count reaches zero, so the await returns at once. The finishing block is
        // queued after the list-filling block above, so it sees the selections just made.
        if ((requestsToSent.getCount() <= 0) && !initialized) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                // An existing record keeps its affiliate and warehouse locked, while a new record
                // gets an empty instance. In both cases the snapshot takes the current checkbox
                // and warehouse, so canBeClosed starts from no change.
                if (allowMoreReceipted != null) {
                    cbAffiliate.setDisable(true);
                    cbWarehouse.setDisable(true);
                } else {
                    allowMoreReceipted = new CounterpartyAllowMoreReceipted();
                }
                oldAllowMoreReceipted = new CounterpartyAllowMoreReceipted(allowMoreReceipted);
                setAllowMoreReceiptedValues(oldAllowMoreReceipted);

                initialized = true;
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The exception message is expected to hold a JSON ServerResponse. Unparsable text
            // leaves resp null, so the fallback below runs.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        // A parsed response gives its translated message key, formatted with its data when
        // present, and falls back to the plain text if formatting throws. Otherwise the
        // exception's localized or raw message is used, or the generic unknown-error text when
        // both are null.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        final String finalMsg = msg;
        // Shown on the FX thread, whichever thread reported the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The save button is hidden rather than disabled when editing is not allowed. For an existing
     * record, the finishing step in responseDone disables both combos again.
     */
    public void setAllowEdition(boolean allow) {
        cbAffiliate.setDisable(!allow);
        cbWarehouse.setDisable(!allow);
        cbAllowMoreReceipted.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
