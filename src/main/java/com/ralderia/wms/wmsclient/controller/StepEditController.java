/*
 * Edits the per-warehouse settings of one step in a JavaFX dialog and sends them to the server as
 * step configs. The chain is: init requests the affiliates, picking an affiliate requests its
 * warehouses, and picking a warehouse requests this step's configs for that warehouse, which then
 * fill the checkboxes. Every reply arrives through responseDone, which tells requests apart by
 * their key string and applies UI changes via Platform.runLater. Saving validates the name,
 * affiliate and warehouse, then posts five configs; a successful reply closes the dialog. The
 * oldStep field holds the baseline that the unsaved-change check compares against.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.StepConfig;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStepConfigListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.PostStepConfigRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepEditController implements EditController, NetworkCallback<Object> {
    /**
     * Each request is built with one of these keys, and responseDone and responseError receive it
     * back to identify the reply; they are compared with equals.
     */
    private static final String REQ_AFFILIATE_LIST = "affiliate_list";
    private static final String REQ_WAREHOUSE_AFFILIATE_LIST = "warehouse_affiliate_list";
    private static final String REQ_STEPCONFIG_LIST = "stepconfig_list";
    private static final String REQ_SAVE_STEPCONFIG = "stepconfig_save";
    private final Logger logger = LoggerFactory.getLogger(StepEditController.class);

    @FXML
    public TextField tfName;
    @FXML
    public ComboBox<Affiliate> cbAffiliate;
    @FXML
    public ComboBox<Warehouse> cbWarehouse;
    @FXML
    public CheckBox cbExecutable;
    @FXML
    public CheckBox cbSendToMobile;
    @FXML
    public CheckBox cbSendResult;
    @FXML
    public CheckBox cbRequiresConfirmation;
    @FXML
    public CheckBox cbEditBalances;
    @FXML
    public Button bnSave;

    /**
     * step is the step being edited and is non-null after init; oldStep is a separate copy holding
     * the last loaded values.
     */
    private AbstractEditDialog stage;
    private Step step;
    private Step oldStep;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init to edit an existing step; if it is not, init creates a new Step.
     */
    public void setStep(Step step) {
        this.step = step;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        GetAffiliateListRequest affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
        affiliateListRequest.makeRequest();
        // Changing the affiliate reloads the warehouse list, and that first clears the warehouse
        // items.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    loadWarehouses(newValue.getId());
                });
        // Clearing the warehouse items resets the selection to null, which fires this listener;
        // the null check skips loading configs in that case.
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (newValue != null)
                        loadStepConfigs(newValue.getId());
                });
        // The permission check is queued to run later on the FX thread. When init runs on that
        // thread, step has already been assigned by the branch below, including a newly created
        // step, before setAllowEdition reads step.isRequired().
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("step", EmployeePermissions.Permission.WRITE));
        });
        // For an existing step the name is shown and locked, and the checkboxes start from the
        // step's own flags until a warehouse's configs arrive.
        if (step != null) {
            stage.setMainTitleText(step.getName());
            this.tfName.setText(step.getName());
            tfName.setDisable(true);
            this.cbExecutable.setSelected(step.isExecutable());
            // A required step keeps its executable flag locked. setAllowEdition respects this
            // through the disabled state, and the config reply checks the required flag.
            cbExecutable.setDisable(step.isRequired());
            this.cbSendToMobile.setSelected(step.isSendToMobile());
            this.cbSendResult.setSelected(step.isSendResult());
            this.cbRequiresConfirmation.setSelected(step.isRequiredConfirmation());
            this.cbEditBalances.setSelected(step.isEditBalances());
        } else {
            // The new step's id is generated here on the client and is the id used in the config
            // list and save requests.
            this.step = new Step();
            step.setId(UUID.randomUUID());
        }
        // This baseline holds the initial flags; the config reply replaces it once a warehouse is
        // picked.
        oldStep = new Step(step);
    }

    /**
     * Copies the step, overlays the current form values and compares the copy with oldStep via
     * equals. If they differ, a YES/NO prompt decides: only YES returns true. Affiliate and
     * warehouse are not part of the comparison, so changing only those does not count as an
     * unsaved change.
     */
    public boolean canBeClosed() {
        Step s = new Step(step);
        setStepValues(s);
        if (s.equals(oldStep))
            return true;
        String fmt = Translation.translate("confirm.closeunsaved");
        // A step with no name yet fills the message placeholder with an empty string.
        String msg = String.format(fmt, step.getName() != null ? step.getName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES))
            return true;
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        Step s = new Step(step);
        if (!doPresaveStep(s))
            return;
        StepConfig st1 = new StepConfig("executable", cbExecutable.isSelected() ? "true" : "false", cbWarehouse.getValue());
        StepConfig st2 = new StepConfig("sendToMobile", cbSendToMobile.isSelected() ? "true" : "false", cbWarehouse.getValue());
        StepConfig st3 = new StepConfig("sendResult", cbSendResult.isSelected() ? "true" : "false", cbWarehouse.getValue());
        StepConfig st4 = new StepConfig("requiredConfirmation", cbRequiresConfirmation.isSelected() ? "true" : "false", cbWarehouse.getValue());
        StepConfig st5 = new StepConfig("editBalances", cbEditBalances.isSelected() ? "true" : "false", cbWarehouse.getValue());
        ArrayList<StepConfig> stepConfigs = new ArrayList<>();
        stepConfigs.add(st1);
        stepConfigs.add(st2);
        stepConfigs.add(st3);
        stepConfigs.add(st4);
        stepConfigs.add(st5);
        PostStepConfigRequest req = new PostStepConfigRequest(stepConfigs, s.getId(), this, REQ_SAVE_STEPCONFIG);
        req.makeRequest();
    }

    private void setStepValues(Step s) {
        s.setName(tfName.getText());
        s.setExecutable(cbExecutable.isSelected());
        s.setSendToMobile(cbSendToMobile.isSelected());
        s.setSendResult(cbSendResult.isSelected());
        s.setRequiredConfirmation(cbRequiresConfirmation.isSelected());
        s.setEditBalances(cbEditBalances.isSelected());
    }

    /**
     * Runs the checks in order, and the first failure shows a translated error and returns false.
     * A name made only of whitespace counts as empty because of trim.
     */
    private boolean doPresaveStep(Step step) {
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("step.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }
        if (cbAffiliate.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("step.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }
        if (cbWarehouse.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("step.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The dialog result is set to CANCEL and the stage closed only when canBeClosed allows it;
     * otherwise the dialog stays open unchanged.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Clears the old affiliate's warehouses immediately, so they don't stay selectable while the
     * new list loads.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_AFFILIATE_LIST);
        req.makeRequest();
    }

    /**
     * Configs are looked up per pair of step id and warehouse id.
     */
    private void loadStepConfigs(UUID warehouseId) {
        GetStepConfigListRequest req = new GetStepConfigListRequest(step.getId(), warehouseId, this, REQ_STEPCONFIG_LIST);
        req.makeRequest();
    }

    /**
     * Replies may come from a non-FX thread, so every UI change is wrapped in runLater. The result
     * is cast to the list type that matches reqKey. Auto-selecting a lone item chains the loads:
     * one affiliate selects itself, which loads warehouses; one warehouse selects itself, which
     * loads that warehouse's configs.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFILIATE_LIST)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                if (affiliateList.size() == 1)
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
            });
            logger.debug("Affiliates loaded");
        }
        if (reqKey.equals(REQ_WAREHOUSE_AFFILIATE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                // Clears again on the FX thread so the list holds only this reply's warehouses.
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }
                if (warehouseList.size() == 1)
                    cbWarehouse.getSelectionModel().select(warehouseList.get(0));
            });
            logger.debug("Warehouses loaded");
        }
        if (reqKey.equals(REQ_STEPCONFIG_LIST)) {
            List<StepConfig> stepConfigs = (List<StepConfig>) resultInstance;
            Map<String, String> stepConfigMap;
            // Collectors.toMap throws IllegalStateException if two configs share a parameter name,
            // and NullPointerException if a value is null.
            stepConfigMap = stepConfigs.stream().collect(Collectors.toMap(StepConfig::getStepParameter, StepConfig::getParameterValue));
            // A missing key falls back to the step's own flag. Any value other than "true" leaves
            // the box unchecked. The executable box of a required step always shows the step's
            // flag.
            Platform.runLater(() -> {
                if (stepConfigMap.get("executable") != null && !step.isRequired())
                    cbExecutable.setSelected(stepConfigMap.get("executable").equals("true"));
                else
                    cbExecutable.setSelected(step.isExecutable());
                if (stepConfigMap.get("sendToMobile") != null)
                    cbSendToMobile.setSelected(stepConfigMap.get("sendToMobile").equals("true"));
                else
                    cbSendToMobile.setSelected(step.isSendToMobile());
                if (stepConfigMap.get("sendResult") != null)
                    cbSendResult.setSelected(stepConfigMap.get("sendResult").equals("true"));
                else
                    cbSendResult.setSelected(step.isSendResult());
                if (stepConfigMap.get("requiredConfirmation") != null)
                    cbRequiresConfirmation.setSelected(stepConfigMap.get("requiredConfirmation").equals("true"));
                else
                    cbRequiresConfirmation.setSelected(step.isRequiredConfirmation());
                if (stepConfigMap.get("editBalances") != null)
                    cbEditBalances.setSelected(stepConfigMap.get("editBalances").equals("true"));
                else
                    cbEditBalances.setSelected(step.isEditBalances());
                // The warehouse's values are the loaded state that canBeClosed compares against.
                oldStep = new Step(step);
                setStepValues(oldStep);
            });
        }
        // The OK result is set at once. The FX thread then sends a "step" message on the session's
        // update endpoint and closes the dialog.
        if (reqKey.equals(REQ_SAVE_STEPCONFIG)) {
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("step");
                stage.close();
            });
            return;
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Tries to read the error message as a JSON ServerResponse. If that works, its message key
        // is translated and, when data is present, formatted with that data. Otherwise the raw
        // localized or plain message is shown, or a generic unknown-error text when both are null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null)
                resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException e) {
            // not a server response body; fall back to the raw error message below
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The data is passed as a single format argument; if the translated pattern
                    // doesn't fit it, the catch falls back to the unformatted translation.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // The error alert is built and shown on the FX thread, since this callback may run
        // elsewhere.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        if (!step.isRequired())
            this.cbExecutable.setDisable(!allow);
        this.cbSendToMobile.setDisable(!allow);
        this.cbSendResult.setDisable(!allow);
        this.cbRequiresConfirmation.setDisable(!allow);
        this.cbEditBalances.setDisable(!allow);
        this.bnSave.setVisible(allow);
    }
}
