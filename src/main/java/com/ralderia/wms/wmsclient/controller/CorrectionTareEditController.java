/*
 * Drives a dialog that creates or edits one tare correction. Before calling init, the caller
 * supplies the task tares to choose from and the existing corrections, then passes init the
 * record, or null for a new one, together with the dialog. Choosing a task tare refills the start
 * and finish spinners. A snapshot taken at the end of init lets canBeClosed tell whether the user
 * changed anything. On OK the input is validated, checked for a duplicate task tare and copied
 * into the record, which the caller reads through getCorrectionTare; server errors become a
 * translated message shown in an alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.CorrectionTare;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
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

public class CorrectionTareEditController
        implements EditDialogController<CorrectionTare>, NetworkCallback<Object> {
    private final Logger logger = LoggerFactory.getLogger(CorrectionTareEditController.class);

    private AbstractEditDialog stage;

    @FXML
    public ComboBox<TaskTare> cmbTaskTare;
    @FXML
    public IntegerSpinner spStartQuantity;
    @FXML
    public IntegerSpinner spFinishQuantity;
    @FXML
    public Button bnSave;

    /**
     * The record being edited, which the caller reads after an OK close; oldCorrectionTare is a
     * copy taken at the end of init and serves only as the baseline for the unsaved-change check.
     */
    private CorrectionTare correctionTare;
    private CorrectionTare oldCorrectionTare;

    /**
     * Other corrections, searched for a duplicate task tare on OK, so it must be set before OK is
     * pressed.
     */
    private List<CorrectionTare> correctionTareList;

    /**
     * Must be set before init, which adds all of its items to the combo box.
     */
    private List<TaskTare> taskTareList;

    private CountDownLatch requestsToSent;

    private volatile boolean initialized = false;
    /**
     * Read when init finishes: true hides the save button and locks the task tare and finish
     * quantity.
     */
    private boolean disable;

    public Stage getStage() {
        return stage;
    }

    public void setCorrectionTareList(List<CorrectionTare> correctionTareList) {
        this.correctionTareList = correctionTareList;
    }

    public void setTaskTareList(List<TaskTare> taskTareList) {
        this.taskTareList = taskTareList;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public CorrectionTare getCorrectionTare() {
        return correctionTare;
    }

    @Override
    public void init(CorrectionTare correctionTare, AbstractEditDialog stage) {
        this.correctionTare = correctionTare;
        this.stage = stage;

        cmbTaskTare.getItems().addAll(taskTareList);
        // Any change of task tare resets finish to 0 and sets start from the tare: its last
        // correction quantity when present, else its tare type quantity. For example, a tare with
        // no last correction and a type quantity of 10 gives start 10 and finish 0, and clearing
        // the combo gives 0 and 0.
        cmbTaskTare.valueProperty().addListener((obs, oldValue, newValue) -> {
            spFinishQuantity.getValueFactory().setValue(0);
            if (newValue == null) {
                spStartQuantity.getValueFactory().setValue(0);
            } else if (newValue.getLastCorrectionTaskQuantity() != null) {
                spStartQuantity.getValueFactory().setValue(newValue.getLastCorrectionTaskQuantity());
            } else {
                spStartQuantity.getValueFactory().setValue(newValue.getTaskTareTypeQuantity());
            }
        });

        // For an existing record the list item is matched by id, so a task tare with the same id
        // is found even when it is not the same object.
        if (this.correctionTare != null) {
            for (TaskTare tt : cmbTaskTare.getItems()) {
                if (correctionTare.getTaskTare().getId().equals(tt.getId())) {
                    cmbTaskTare.getSelectionModel().select(tt);
                    break;
                }
            }
            // Set after the selection because selecting fires the listener above, which would
            // otherwise leave the tare defaults in the spinners instead of the stored quantities.
            spStartQuantity.getValueFactory().setValue(correctionTare.getStartQuantity());
            spFinishQuantity.getValueFactory().setValue(correctionTare.getFinishQuantity());
        } else {
            // A new record gets a fresh random id, status NEW and zero quantities; its task tare
            // stays unset until OK.
            this.correctionTare = new CorrectionTare();
            this.correctionTare.setId(UUID.randomUUID());
            this.correctionTare.setStatus(CorrectionStatus.NEW);

            this.correctionTare.setStartQuantity(0);
            this.correctionTare.setFinishQuantity(0);
        }

        // Baseline for canBeClosed, taken once the spinners hold their starting values.
        oldCorrectionTare = new CorrectionTare(this.correctionTare);

        // Queued on the FX thread, so the edit lock is applied after init returns.
        Platform.runLater(() ->
                setAllowEdition(!disable));
    }

    /**
     * Rejects a task tare already used by another correction in the list. The record's own entry
     * is skipped by id, so saving an edited correction again does not clash with itself. Reached
     * only after validateInput has made sure a task tare is selected.
     */
    private boolean checkCorrectionTare() {
        TaskTare taskTare = cmbTaskTare.getValue();
        for (CorrectionTare ct : correctionTareList) {
            if (!ct.getId().equals(correctionTare.getId())) {
                if (Objects.equals(ct.getTaskTare().getId(), taskTare.getId())) {
                    String msg = Translation.translate("error.notunique.taretype.correction.docorderinvoice");
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks run in order and stop at the first failure, each showing an alert and focusing the
     * field at fault. Only when all of them pass are the widget values written into
     * correctionTare, so a rejected OK leaves the record untouched.
     */
    private boolean validateInput() {
        if (cmbTaskTare.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("ordertare.taretype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cmbTaskTare.requestFocus();
            return false;
        }
        if (spFinishQuantity.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("correctiontare.finishquantity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spFinishQuantity.requestFocus();
            return false;
        }
        // A correction must change the quantity: start 10 with finish 10 is rejected, while start
        // 10 with finish 8 passes.
        if (Objects.equals(spStartQuantity.getValue(), spFinishQuantity.getValue())) {
            String msg = Translation.translate("error.correction.quantity");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spFinishQuantity.requestFocus();
            return false;
        }

        if (!checkCorrectionTare()) {
            return false;
        }

        setCorrectionTareValues(correctionTare);
        return true;
    }

    /**
     * Copies the selected task tare's order tare, tare type and quality into the record along with
     * both spinner values; with no selection those references become null. Used both for saving
     * and for the comparison copy in canBeClosed.
     */
    private void setCorrectionTareValues(CorrectionTare ct) {
        TaskTare taskTare = cmbTaskTare.getValue();
        if (taskTare != null) {
            ct.setTaskTare(taskTare);
            ct.setOrderTare(taskTare.getOrderTare());
            ct.setTareType(taskTare.getTareType());
            ct.setQuality(taskTare.getQuality());
        } else {
            ct.setTaskTare(null);
            ct.setOrderTare(null);
            ct.setTareType(null);
            ct.setQuality(null);
        }
        ct.setStartQuantity(spStartQuantity.getValue());
        ct.setFinishQuantity(spFinishQuantity.getValue());
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!validateInput()) {
            return;
        }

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
     * Builds a copy of the record holding the current widget values and compares it with the
     * snapshot from init. If they are equal, closing is allowed at once; otherwise the user must
     * answer YES to drop the changes.
     */
    @Override
    public boolean canBeClosed() {
        CorrectionTare ct = new CorrectionTare(correctionTare);
        setCorrectionTareValues(ct);

        if (ct.equals(oldCorrectionTare)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, ct.getTareType() != null ? ct.getTareType().toString() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The exception message is expected to hold a JSON ServerResponse. Text that fails to
            // parse, or no text, leaves resp null, and the fallback branch below runs.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        // A parsed response is shown through its translated message key, formatted with its data
        // when there is any; if formatting throws, the plain translation is used.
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
            // Without a parsed response the localized message is preferred, then the raw message,
            // and the generic unknown-server-error text only when both are null.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        final String finalMsg = msg;
        // The alert is built on the FX thread, whichever thread reported the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The start quantity spinner is not touched here, and the save button is hidden rather than
     * disabled when editing is not allowed.
     */
    public void setAllowEdition(boolean allow) {
        cmbTaskTare.setDisable(!allow);
        spFinishQuantity.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
