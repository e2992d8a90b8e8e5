/*
 * Backs a JavaFX dialog that creates or edits a packing kind, which has a code and a name.
 * setPackingKind fills the text fields, or creates a new kind with a random id, and snapshots it.
 * init then sets the code length limit, the title and, on the FX thread, edit rights from the
 * session employee's write permission. Save validates, copies the field values into a copy and
 * posts it. A successful reply sends a "packingkind" update and closes the dialog with OK, while
 * closing by hand compares current values with the snapshot and asks before discarding changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PackingKind;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostPackingKindRequest;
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
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class PackingKindEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request key handed back to responseDone to recognise the save reply.
     */
    private static final String REQ_SAVE_PACKING_KIND = "packing_kind_save";

    @FXML
    private TextFieldLimited tfCode;

    @FXML
    public TextField tfName;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    private PackingKind packingKind;
    /**
     * Snapshot used by canBeClosed to spot unsaved edits.
     */
    private PackingKind oldPackingKind;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Writes into the FXML fields, so it needs them injected first. A null argument means a new
     * kind with a random id and empty fields.
     */
    public void setPackingKind(PackingKind packingKind) {
        this.packingKind = packingKind;
        if (packingKind != null) {
            tfCode.setText(packingKind.getCode());
            tfName.setText(packingKind.getName());
        } else {
            this.packingKind = new PackingKind();
            this.packingKind.setId(UUID.randomUUID());
        }
        oldPackingKind = new PackingKind(this.packingKind);
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        // The code field accepts at most 40 characters.
        tfCode.setMaxlength(40);
        if (packingKind != null)
            stage.setMainTitleText(packingKind.getName());

        // Deferred to the FX thread; only an employee with WRITE on "packingkind" gets editable
        // fields.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("packingkind", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * Example: the original code is null and the user types three spaces. That trims to empty, is
     * stored as null, compares equal, and the dialog closes without asking.
     */
    public boolean canBeClosed() {
        PackingKind pk = new PackingKind(packingKind);
        setPackingKindValues(pk);

        if (pk.equals(oldPackingKind)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, packingKind.getName() == null ? "" :
                packingKind.getName());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) return true;
        else return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation fills a copy, and only that copy is posted; nothing is sent if validation
        // fails.
        PackingKind pk = new PackingKind(packingKind);
        if (!doPresavePackingKind(pk)) return;

        PostPackingKindRequest req = new PostPackingKindRequest(pk, this, REQ_SAVE_PACKING_KIND);
        req.makeRequest();
    }

    /**
     * Blank or whitespace-only text becomes null, and any other text is stored trimmed.
     */
    private void setPackingKindValues(PackingKind pk) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) pk.setCode(null);
        else pk.setCode(tfCode.getText().trim());

        if (tfName.getText() == null || tfName.getText().trim().equals("")) pk.setName(null);
        else pk.setName(tfName.getText().trim());
    }

    /**
     * The code is checked before the name, and the first empty field is reported and focused.
     */
    private boolean doPresavePackingKind(PackingKind pk) {
        if (tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("packingkind.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        } else if (tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("packingkind.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }
        setPackingKindValues(pk);
        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // On success the snapshot is refreshed and the result set to OK. Then, on the FX thread,
        // the "packingkind" message goes out through the session's update endpoint and the dialog
        // closes.
        if (REQ_SAVE_PACKING_KIND.equals(reqKey)) {
            oldPackingKind = new PackingKind(packingKind);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("packingkind");
                stage.close();
            });
        }
    }

    /**
     * Error text comes from a parsed JSON ServerResponse key when the message parses, otherwise
     * from the exception's own messages or a generic unknown-error text.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null)
                resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException e) {
            // not a server response: fall back to the exception message
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else msg = Translation.translate(resp.getMessageKey());

        } else
            msg = error.getLocalizedMessage() == null && error.getMessage() == null ? Translation.translate("error.server.unknown") :
                    error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Read-only mode disables both fields and hides the save button.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
