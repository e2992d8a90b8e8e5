/*
 * Backs a JavaFX dialog that creates or edits one correction item, which records a start and
 * finish amount for a chosen task order item. The caller sets the task order item list, the
 * sibling correction item list and the disable flag before calling init. Init fills the combo box
 * and wires a listener that swaps between integer and decimal spinners by unit type. It also loads
 * stored values when editing and snapshots the item for later comparison. Saving runs
 * validateInput, which writes the widget values into the item. Cancelling compares a widget-built
 * copy against the snapshot, and responseError turns a server error into an alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements NetworkCallback, but only the error path does anything; responseDone is empty.
 */
public class CorrectionItemEditController implements EditDialogController<CorrectionItem>, NetworkCallback<Object> {

    private final Logger logger = LoggerFactory.getLogger(CorrectionItemEditController.class);
    /**
     * Received in init; it owns every alert this controller opens, and it is closed with an OK or
     * CANCEL result.
     */
    private AbstractEditDialog stage;

    @FXML
    public ComboBox<TaskOrderItem> cmbTaskOrderItem;
    @FXML
    public DoubleSpinner spStartQuantity;
    @FXML
    public IntegerSpinner spIntStartQuantity;
    @FXML
    public DoubleSpinner spFinishQuantity;
    @FXML
    public IntegerSpinner spIntFinishQuantity;

    @FXML
    public Button bnSave;
    /**
     * The item being edited, changed in place by validateInput and returned by getCorrectionItem.
     */
    private CorrectionItem correctionItem;
    /**
     * Copy taken at the end of init, used by canBeClosed as the baseline for detecting unsaved
     * edits.
     */
    private CorrectionItem oldCorrectionItem;
    /**
     * The other items of the same correction, scanned for a duplicate task order item; the entry
     * whose id matches the edited item is skipped.
     */
    private List<CorrectionItem> correctionItemList;
    private List<TaskOrderItem> taskOrderItemList;
    private CountDownLatch requestsToSent;
    private volatile boolean initialized = false;
    /**
     * Read inside init's deferred call, so it must be set before init.
     */
    private boolean disable;

    public Stage getStage() {
        return stage;
    }

    public void setCorrectionItemList(List<CorrectionItem> correctionItemList) {
        this.correctionItemList = correctionItemList;
    }

    public void setTaskOrderItemList(List<TaskOrderItem> taskOrderItemList) {
        this.taskOrderItemList = taskOrderItemList;
    }

    public void setDisable(boolean disable){
        this.disable = disable;
    }

    public CorrectionItem getCorrectionItem() {
        return correctionItem;
    }

    @Override
    public void init(CorrectionItem correctionItem, AbstractEditDialog stage) {
        this.correctionItem = correctionItem;
        this.stage = stage;

        // Reads taskOrderItemList, so setTaskOrderItemList has to be called before init.
        cmbTaskOrderItem.getItems().addAll(this.taskOrderItemList);
        // Fires on every selection change, including the programmatic select during edit mode
        // below.
        cmbTaskOrderItem.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Unit type 1, or a product without a unit, shows the integer spinners. Every other
            // type, including a cleared selection, shows the double spinners.
            if(newValue != null && (newValue.getProduct().getUnit() == null || newValue.getProduct().getUnit().getUnitType() == 1)) {
                spIntStartQuantity.setVisible(true);
                spIntFinishQuantity.setVisible(true);
                spStartQuantity.setVisible(false);
                spFinishQuantity.setVisible(false);
            } else {
                spIntStartQuantity.setVisible(false);
                spIntFinishQuantity.setVisible(false);
                spStartQuantity.setVisible(true);
                spFinishQuantity.setVisible(true);
            }
            // The finish amount is reset to zero on every selection change, so an edit-mode value
            // must be written after the selection is made.
            spFinishQuantity.getValueFactory().setValue(0d);
            spIntFinishQuantity.getValueFactory().setValue(0);
            if (newValue == null) {
                spStartQuantity.getValueFactory().setValue(0d);
                spIntStartQuantity.getValueFactory().setValue(0);
            }else if(newValue.getProduct().getUnit() == null || (newValue.getProduct().getUnit().getUnitType() != 2 && newValue.getProduct().getUnit().getUnitType() != 3)) {
                if(newValue.getLastCorrectionTaskQuantity() != null ){
                    spIntStartQuantity.getValueFactory().setValue(newValue.getLastCorrectionTaskQuantity().intValue());
                }else{
                    spIntStartQuantity.getValueFactory().setValue(newValue.getTaskQuantity().intValue());
                }
            }else{
                // Type 2 presets from weight and type 3 from quantity, both in the decimal
                // spinner, again preferring the last corrected value.
                if (newValue.getProduct().getUnit().getUnitType() == 2) {
                    if (newValue.getLastCorrectionTaskWeight() != null) {
                        spStartQuantity.getValueFactory().setValue(newValue.getLastCorrectionTaskWeight());
                    } else {
                        spStartQuantity.getValueFactory().setValue(newValue.getTaskWeight());
                    }
                }
                if (newValue.getProduct().getUnit().getUnitType() == 3) {
                    if(newValue.getLastCorrectionTaskQuantity() != null){
                        spStartQuantity.getValueFactory().setValue(newValue.getLastCorrectionTaskQuantity());
                    }else{
                        spStartQuantity.getValueFactory().setValue(newValue.getTaskQuantity());
                    }

                }
            }
        });


        // Edit mode finds the matching combo entry by id and selects it, which runs the listener's
        // presets first.
        if (this.correctionItem != null) {
            /* Editing State */
            for (TaskOrderItem toi : cmbTaskOrderItem.getItems()) {
                if (correctionItem.getTaskOrderItem().getId().equals(toi.getId())) {
                    cmbTaskOrderItem.getSelectionModel().select(toi);
                    break;
                }
            }
            // Stored start and finish values are written after the selection so they replace the
            // listener's presets. Type 2 uses weights and type 3 uses quantities.
            if (correctionItem.getProduct().getUnit() != null && (correctionItem.getProduct().getUnit().getUnitType() == 2 || correctionItem.getProduct().getUnit().getUnitType() == 3)) {
                if (correctionItem.getProduct().getUnit().getUnitType() == 2) {
                    spStartQuantity.getValueFactory().setValue(correctionItem.getStartWeight());
                    spFinishQuantity.getValueFactory().setValue(correctionItem.getFinishWeight());
                }
                if (correctionItem.getProduct().getUnit().getUnitType() == 3) {
                    spStartQuantity.getValueFactory().setValue(correctionItem.getStartQuantity());
                    spFinishQuantity.getValueFactory().setValue(correctionItem.getFinishQuantity());
                }

            } else {
                // Any other unit type reads quantities and truncates them to whole numbers for the
                // integer spinners.
                spIntStartQuantity.getValueFactory().setValue(correctionItem.getStartQuantity().intValue());
                spIntFinishQuantity.getValueFactory().setValue(correctionItem.getFinishQuantity().intValue());
            }
        } else {
            /* New CorrectionItem */
            this.correctionItem = new CorrectionItem();
            this.correctionItem.setId(UUID.randomUUID());
            this.correctionItem.setStatus(CorrectionStatus.NEW);
        }
        // Snapshot taken after every field is set, so opening and closing without changes compares
        // equal in canBeClosed.
        oldCorrectionItem = new CorrectionItem(this.correctionItem);
        // Applies the disable flag through Platform.runLater, after init returns, on the JavaFX
        // application thread.
        Platform.runLater(() -> setAllowEdition(!disable));
    }

    /**
     * Expects a non-null selection, which validateInput checks before calling this. Fails with an
     * alert when another item already uses the same task order item id.
     */
    private boolean checkCorrectionItem() {
        TaskOrderItem taskOrderItem = cmbTaskOrderItem.getValue();

        for (CorrectionItem ci : correctionItemList) {
            if (ci.getId().equals(correctionItem.getId())) continue;
            /* Check uniqueness of Product */
            if (Objects.equals(ci.getTaskOrderItem().getId(), taskOrderItem.getId())) {
                String msg = Translation.translate("error.notunique.product.correction.docorderinvoice");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in this order: selection present, finish value present, start differs from
     * finish, then uniqueness. Each failure shows a modal alert and returns false. Only full
     * success copies the widget values into correctionItem.
     */
    private boolean validateInput() {
        if (cmbTaskOrderItem.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("orderitem.product"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cmbTaskOrderItem.requestFocus();
            return false;
        }
        if (cmbTaskOrderItem.getValue().getProduct().getUnit() != null && (cmbTaskOrderItem.getValue().getProduct().getUnit().getUnitType() == 2 || cmbTaskOrderItem.getValue().getProduct().getUnit().getUnitType() == 3)) {
            if (spFinishQuantity.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("correctionitem.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spFinishQuantity.requestFocus();
                return false;
            }
            // Values are compared with Objects.equals on the boxed spinner values, so a start of
            // 5.0 and a finish of 5.0 are rejected as a correction that changes nothing.
            if (Objects.equals(spStartQuantity.getValue(), spFinishQuantity.getValue())) {
                String msg = Translation.translate("error.correction.quantity");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spFinishQuantity.requestFocus();
                return false;
            }

        } else {
            if (spIntFinishQuantity.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("correctionitem.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spFinishQuantity.requestFocus();
                return false;
            }

            // Same rule for whole-number units: start 3 and finish 3 is rejected.
            if (Objects.equals(spIntStartQuantity.getValue(), spIntFinishQuantity.getValue())) {
                String msg = Translation.translate("error.correction.quantity");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spFinishQuantity.requestFocus();
                return false;
            }

        }
        // Uniqueness runs last, after the local field checks pass.
        if (!checkCorrectionItem()) {
            return false;
        }

        // Reached only when every check passed, so a failed OK leaves correctionItem unchanged.
        setCorrectionItemValues(correctionItem);
        return true;
    }

    /**
     * Shared by save and by the unsaved-changes check. It copies product, batch, series, dates and
     * quality from the selected task order item, and the amounts from whichever spinners match the
     * unit type. Type 2 sets only the weights and type 3 only the quantities, leaving the other
     * pair as it was. With no selection, every listed field is set to null.
     */
    private void setCorrectionItemValues(CorrectionItem ci) {
        TaskOrderItem taskOrderItem = cmbTaskOrderItem.getValue();
        if(taskOrderItem != null) {
            ci.setTaskOrderItem(taskOrderItem);
            ci.setOrderItem(taskOrderItem.getOrderItem());
            ci.setProduct(taskOrderItem.getProduct());
            ci.setBatch(taskOrderItem.getBatch());
            ci.setSeries(taskOrderItem.getSeries());
            ci.setManufactureDate(taskOrderItem.getManufactureDate());
            ci.setExpirationDate(taskOrderItem.getExpirationDate());
            ci.setQuality(taskOrderItem.getQuality());
            if (taskOrderItem.getProduct().getUnit() != null && (taskOrderItem.getProduct().getUnit().getUnitType() == 2 || taskOrderItem.getProduct().getUnit().getUnitType() == 3)) {
                if (taskOrderItem.getProduct().getUnit().getUnitType() == 2) {
                    ci.setStartWeight(spStartQuantity.getValue());
                    ci.setFinishWeight(spFinishQuantity.getValue());
                }
                if (taskOrderItem.getProduct().getUnit().getUnitType() == 3) {
                    ci.setStartQuantity(spStartQuantity.getValue());
                    ci.setFinishQuantity(spFinishQuantity.getValue());
                }


            } else {
                // Whole-number spinner values are stored as doubles, for example 7 becomes 7.0.
                ci.setStartQuantity((double) spIntStartQuantity.getValue().intValue());
                ci.setFinishQuantity((double) spIntFinishQuantity.getValue().intValue());
            }
        } else {
            ci.setTaskOrderItem(null);
            ci.setOrderItem(null);
            ci.setProduct(null);
            ci.setBatch(null);
            ci.setSeries(null);
            ci.setManufactureDate(null);
            ci.setExpirationDate(null);
            ci.setQuality(null);
            ci.setStartWeight(null);
            ci.setFinishWeight(null);
            ci.setStartQuantity(null);
            ci.setFinishQuantity(null);
        }

    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        // On failure the dialog stays open; validateInput has already shown the reason.
        if (!validateInput()) return;
        stage.setResult(ButtonType.OK);
        stage.close();
    }


    @Override
    public void handleCancel(ActionEvent actionEvent) {
        // Closes only when nothing changed or the user confirms discarding the changes.
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public boolean canBeClosed() {
        // Builds a throwaway copy from the current widgets so that correctionItem itself is not
        // touched. It then compares the copy with the snapshot using CorrectionItem.equals.
        CorrectionItem ci = new CorrectionItem(correctionItem);
        setCorrectionItemValues(ci);
        if(ci.equals(oldCorrectionItem)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        // The product name fills the confirmation pattern, or an empty string when nothing is
        // selected.
        String msg = String.format(fmt,
                ci.getProduct() != null ? ci.getProduct().toString() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // YES discards the edits; NO keeps the dialog open.
        if(alert.getResult().equals(ButtonType.YES)) return true;
        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

    }

    /**
     * Expects the exception message to hold a JSON ServerResponse. When the message is missing,
     * does not parse, or parses to null, the fallback branch shows the plain message instead.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        String msg;
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A null message makes Jackson throw IllegalArgumentException, and non-JSON text
            // throws JsonProcessingException; both lead to the fallback.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        if(resp != null ) {
            if (resp.getData() != null) {
                try {
                    // The response data fills the translated pattern; any formatting exception
                    // falls back to the unformatted translation.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e){
                    msg = Translation.translate(resp.getMessageKey());
                }

            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                // Prefers the localized message, then the plain one; the generic server error key
                // is used only when both are null.
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        // Copied into an effectively final variable so the lambda below can capture it.
        String finalMsg = msg;
        // The alert is created and shown on the JavaFX application thread through
        // Platform.runLater.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Locks only the selection and finish spinners, because start values are preset from the
     * selection. Save is hidden rather than disabled.
     */
    public void setAllowEdition(boolean allow) {
        cmbTaskOrderItem.setDisable(!allow);
        spFinishQuantity.setDisable(!allow);
        spIntFinishQuantity.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
