/*
 * Drives a dialog that edits one tare type. setTareType fills the form from an existing record, or
 * builds a new one with a random id, splittable set and active TRUE, and keeps a copy as the
 * baseline. init sets up the active-state combo and then, through Platform.runLater, enables or
 * disables the fields by the employee's "taretype" WRITE permission. Saving validates the form,
 * copies it into a copy of the record and posts that copy; success marks the dialog OK, sends a
 * "taretype" update message and closes it. Closing compares the form with the baseline and asks
 * for confirmation only when they differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ActiveType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostTareTypeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class TareTypeEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request key passed to the save request and checked in responseDone, so only the save
     * response closes the dialog.
     */
    private static final String REQ_SAVE_TARETYPE = "taretype_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public CheckBox cbSplittable;
    @FXML
    public CheckBox cbPrintWaybill;
    @FXML
    public CheckBox cbProduct;
    @FXML
    ComboBox<ActiveType> cbActive;
    @FXML
    public DoubleSpinner spWeight;
    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    /**
     * tareType is the record the dialog works on; save and close build copies of it, so the form
     * never writes into it directly. oldTareType is the baseline that canBeClosed compares
     * against.
     */
    private TareType tareType, oldTareType;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * For an existing record the active combo is not set here; init selects it from the current
     * record, so call this before init.
     */
    public void setTareType(TareType tareType) {
        this.tareType = tareType;
        if(tareType != null){
            tfCode.setText(tareType.getCode());
            tfName.setText(tareType.getName());
            cbSplittable.setSelected(tareType.isSplittable());
            cbPrintWaybill.setSelected(tareType.isPrintWaybill());
            cbProduct.setSelected(tareType.isProduct());
            spWeight.getValueFactory().setValue(tareType.getWeight());
        } else {
            this.tareType = new TareType();
            this.tareType.setId(UUID.randomUUID());
            this.tareType.setSplittable(true);
            this.tareType.setActive(ActiveType.TRUE);
        }

        // Baseline for the unsaved-changes check, taken after either branch so a new record's
        // defaults are part of it.
        oldTareType = new TareType(this.tareType);
    }


    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(TareType.CODE_MAX_LENGTH);

        cbActive.getItems().addAll(ActiveType.values());
        // Renders each dropdown entry as the translated display key of the ActiveType; empty cells
        // show no text.
        cbActive.setCellFactory(param -> new ListCell<ActiveType>() {
            @Override
            protected void updateItem(ActiveType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        // The closed combo shows its value through the button cell, so it needs the same
        // translated rendering as the list cells.
        cbActive.setButtonCell(new ListCell<ActiveType>() {
            @Override
            protected void updateItem(ActiveType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // With no record set yet, TRUE is selected; otherwise the record's own active value is
        // used and its name becomes the dialog title.
        if(tareType != null){
            stage.setMainTitleText(tareType.getName());
            cbActive.getSelectionModel().select(tareType.getActive());
        } else {
            cbActive.getSelectionModel().select(ActiveType.TRUE);
        }

        // The permission check is queued on the JavaFX application thread and runs after init
        // returns, disabling the fields and hiding Save without WRITE.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("taretype", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * Returns true at once when the form-built copy equals the baseline; otherwise only a YES
     * answer lets the dialog close.
     */
    public boolean canBeClosed() {
        TareType tt = new TareType(tareType);
        setTareTypeValues(tt);
        if(tt.equals(oldTareType)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        // The prompt names the stored record, not the edited name field; a new record gives an
        // empty string.
        String msg = String.format(fmt, (tareType.getName() != null ? tareType.getName() : ""));
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES)){
            return true;
        }
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation fills a copy, so a failed check or request leaves tareType as it was.
        TareType tt = new TareType(tareType);
        if(!doPresaveTareType(tt)){
            return;
        }

        PostTareTypeRequest req = new PostTareTypeRequest(tt, this, REQ_SAVE_TARETYPE);
        req.makeRequest();
    }

    /**
     * Code and name are trimmed, and blank text becomes null: "  A1 " gives "A1", "   " gives
     * null. The checkboxes, spinner and combo are copied as they are.
     */
    private void setTareTypeValues(TareType tt){
        if(tfCode.getText() != null && !tfCode.getText().trim().equals("")){
            tt.setCode(tfCode.getText().trim());
        } else {
            tt.setCode(null);
        }

        if(tfName.getText() != null && !tfName.getText().trim().equals("")){
            tt.setName(tfName.getText().trim());
        } else {
            tt.setName(null);
        }

        tt.setSplittable(cbSplittable.isSelected());
        tt.setPrintWaybill(cbPrintWaybill.isSelected());
        tt.setProduct(cbProduct.isSelected());
        tt.setWeight(spWeight.getValue().doubleValue());
        tt.setActive(cbActive.getValue());
    }

    /**
     * Checks run in order code, name, weight; the first empty one shows an error, takes focus and
     * returns false. tt is filled only when all three pass.
     */
    private boolean doPresaveTareType(TareType tt) {
        if(tfCode.getText().trim().equals("")){
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("taretype.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if(tfName.getText().trim().equals("")){
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("taretype.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        if(spWeight.getValue() == null){
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("taretype.weight"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spWeight.requestFocus();
            return false;
        }
        setTareTypeValues(tt);
        return true;
    }

    @Override
    public void handleClose() {
        // Result CANCEL is set only when closing is allowed; otherwise the dialog stays open.
        if(canBeClosed()){
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object instance, String requestKey) {
        if(REQ_SAVE_TARETYPE.equals(requestKey)){
            oldTareType = new TareType(tareType);
            // The OK result lets whoever opened the dialog tell a save from a cancel.
            stage.setResult(ButtonType.OK);
            // The update message and the close both run on the JavaFX application thread.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("taretype");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int statusCode, Exception e, String requestKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error body is expected as ServerResponse JSON in the exception message; a
            // message that does not parse is shown as it is.
            resp = om.readValue(e.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            resp = null;
        }
        String msg;
        // When the server sent data, the translated text is used as a format with it; if
        // formatting throws, for example a "%d" given a map, the plain translation is shown.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(
                            Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (e.getLocalizedMessage() == null && e.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            // An unparsed error shows its localized message first, then its plain message; only
            // when both are null is the generic unknown-error text used.
            msg = (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage());
        }

        String finalMsg = msg;
        // The alert is created inside runLater so it is built on the JavaFX application thread
        // whichever thread reports the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage,
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        cbSplittable.setDisable(!allow);
        cbPrintWaybill.setDisable(!allow);
        cbProduct.setDisable(!allow);
        spWeight.setDisable(!allow);
        cbActive.setDisable(!allow);
        // Save is hidden rather than disabled when editing is not allowed.
        bnSave.setVisible(allow);


    }
}
