/*
 * Backs the dialog that edits a single affiliate type. setAffiliateType loads an existing record
 * into the form, or creates a new one with a random id, and keeps a copy as the saved state. init
 * attaches the dialog, then enables or disables the inputs on the FX thread according to the
 * employee's write permission. Saving checks the name, copies the form into a copy of the record
 * and posts it; a successful reply broadcasts an "affiliatetype" update and closes the dialog.
 * Closing asks for confirmation only when the form differs from the saved copy.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.AffiliateType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostAffiliateTypeRequest;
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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class AffiliateTypeEditController implements EditController, NetworkCallback<Object> {
    /**
     * Key sent with the save request; responseDone matches it to recognise the save reply.
     */
    private static final String REQ_SAVE_AFFIIATETYPE = "affiliatetype_save";
    @FXML
    public TextField tfTypeName;
    @FXML
    public CheckBox cbIsAffiliate;
    @FXML
    public CheckBox cbIsProduction;
    @FXML
    public CheckBox cbIsDistibutor;
    @FXML
    public TextArea taDescription;
    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    /**
     * The record being edited; form changes are never written into it directly, because save and
     * close checks work on copies.
     */
    private AffiliateType affiliateType;
    /**
     * Snapshot of the loaded or last saved state that canBeClosed compares the form against.
     */
    private AffiliateType oldAffiliateType;

    public AffiliateTypeEditController() {

    }

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * A null argument leaves the form untouched and creates a new record whose random UUID gives
     * it an id before its first save; the snapshot is taken in both cases.
     */
    public void setAffiliateType(AffiliateType affiliateType) {
        this.affiliateType = affiliateType;
        if (affiliateType != null) {
            tfTypeName.setText(affiliateType.getName());
            cbIsAffiliate.setSelected(affiliateType.isAffiliate());
            cbIsDistibutor.setSelected(affiliateType.isDistributer());
            cbIsProduction.setSelected(affiliateType.isProduction());
            // A null description is shown as empty text, and setAffiliateTypeValues turns blank
            // back into null, so an untouched null description still compares equal in
            // canBeClosed.
            taDescription.setText(affiliateType.getDescription() != null ? affiliateType.getDescription(): "");
        } else {
            this.affiliateType = new AffiliateType();
            this.affiliateType.setId(UUID.randomUUID());
        }
        this.oldAffiliateType = new AffiliateType(this.affiliateType);
    }

    /**
     * The title is set here only if setAffiliateType has already run.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        if (affiliateType != null) {
            stage.setMainTitleText(affiliateType.getName());
        }
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("affiliatetype", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * Copies the record, overlays the current form values and compares the copy with the snapshot;
     * for example, a typed " Foo " is trimmed to "Foo" and equals a loaded "Foo", so no prompt
     * appears. After a prompt, only YES allows closing.
     */
    public boolean canBeClosed() {
        AffiliateType at = new AffiliateType(this.affiliateType);
        setAffiliateTypeValues(at);
        if (at.equals(this.oldAffiliateType)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        // The prompt uses the record's stored name rather than the typed one, so a new record
        // shows an empty name.
        String msg = String.format(fmt, this.affiliateType.getName() != null ? this.affiliateType.getName(): "");
        AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        AffiliateType at = new AffiliateType(this.affiliateType);
        if (!doPresaveAffiliateType(at)) return;
        PostAffiliateTypeRequest req = new PostAffiliateTypeRequest(at, this, REQ_SAVE_AFFIIATETYPE);
        req.makeRequest();
    }


    /**
     * Whitespace-only or empty name and description become null, so blank and missing values
     * compare equal; the three checkboxes are copied as they are.
     */
    private void setAffiliateTypeValues(AffiliateType at) {
        if (this.tfTypeName.getText() != null && !this.tfTypeName.getText().trim().equals("")) {
            at.setName(this.tfTypeName.getText().trim());
        } else {
            at.setName(null);
        }

        at.setAffiliate(this.cbIsAffiliate.isSelected());
        at.setProduction(this.cbIsProduction.isSelected());
        at.setDistributer(this.cbIsDistibutor.isSelected());

        if (this.taDescription.getText() != null && !this.taDescription.getText().trim().equals("")) {
            at.setDescription(this.taDescription.getText().trim());
        } else {
            at.setDescription(null);
        }

    }

    /**
     * A name that is only whitespace shows an error, moves focus to the name field and stops the
     * save before any values are copied.
     */
    private boolean doPresaveAffiliateType(AffiliateType at) {
        if (this.tfTypeName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("affiliatetype.name"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            this.tfTypeName.requestFocus();
            return false;
        }
        setAffiliateTypeValues(at);

        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // The dialog result is set to CANCEL only when closing is allowed.
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_SAVE_AFFIIATETYPE.equals(reqKey)) {
            // Refreshing the snapshot first means a close check made before the dialog shuts sees
            // no unsaved changes.
            this.oldAffiliateType = new AffiliateType(this.affiliateType);
            this.stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("affiliatetype");
                this.stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        String msg;
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is parsed as a JSON ServerResponse. Text that does not parse, or a
            // missing message, leaves resp null, so the fallback branches below apply.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        tfTypeName.setDisable(!allow);
        cbIsAffiliate.setDisable(!allow);
        cbIsProduction.setDisable(!allow);
        cbIsDistibutor.setDisable(!allow);
        taDescription.setDisable(!allow);
        bnSave.setVisible(allow);
    }


}
