/*
 * Backs the dialog that creates or edits a single nomenclature type through code and name fields.
 * setNomenclatureType fills the fields and keeps a copy as the unsaved-changes baseline, and init
 * then binds the dialog and applies the employee's WRITE permission. Saving validates the fields
 * and posts a copy of the type; on success it marks the dialog OK, broadcasts a change and closes
 * the dialog. Closing otherwise asks for confirmation when the field values differ from the
 * baseline.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.NomenclatureType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostNomenclatureTypeRequest;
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

public class NomenclatureTypeEditController implements EditController, NetworkCallback<Object>{
    /**
     * Request key matched in responseDone to recognise the save reply.
     */
    private static final String REQ_SAVE_NOMENCLATURE_TYPE = "nomenclature_type_save";

    @FXML
    public TextField tfCode;

    @FXML
    public TextField tfName;


    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    private NomenclatureType nomenclatureType;
    /**
     * Snapshot taken when the type is set and again after a save; canBeClosed compares the edited
     * values against it.
     */
    private NomenclatureType oldNomenclatureType;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * For null, a new type is created with a random id and an empty code, so the copy taken below
     * serves as the baseline in either case. init shows the name as the title only if this has
     * already run.
     */
    public void setNomenclatureType(NomenclatureType nomenclatureType) {
        this.nomenclatureType = nomenclatureType;
        if (this.nomenclatureType != null) {
            tfName.setText(nomenclatureType.getName());
            tfCode.setText(nomenclatureType.getCode());
        } else {
            this.nomenclatureType = new NomenclatureType();
            this.nomenclatureType.setId(UUID.randomUUID());
            this.nomenclatureType.setCode("");
        }
        oldNomenclatureType = new NomenclatureType(this.nomenclatureType);
    }


    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        if (nomenclatureType != null) {
            stage.setMainTitleText(nomenclatureType.getName());
        }

        // The permission check is queued on the FX thread, so it runs after the current setup
        // finishes; without WRITE the fields are disabled and Save is hidden.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("nomenclaturetype", EmployeePermissions.Permission.WRITE));
        });
    }


    /**
     * Applies the current field values to a copy and compares it with the baseline; any difference
     * prompts a YES/NO confirmation naming the type, and only YES allows closing.
     */
    public boolean canBeClosed() {
        NomenclatureType nt = new NomenclatureType(nomenclatureType);
        setNomenclatureTypeValues(nt);
        if (nt.equals(oldNomenclatureType)) {
            return true;
        } else {
            String fmt = Translation.translate("confirm.closeunsaved");
            String msg = String.format(fmt, nomenclatureType.getName() != null?nomenclatureType.getName():"");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult().equals(ButtonType.YES)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Works on a copy, so nomenclatureType itself keeps its loaded values; nothing is sent if
        // validation fails.
        NomenclatureType nt = new NomenclatureType(nomenclatureType);
        if (!doPresaveNomenclatureType(nt)) {
            return;
        }

        PostNomenclatureTypeRequest req = new PostNomenclatureTypeRequest(nt, this, REQ_SAVE_NOMENCLATURE_TYPE);
        req.makeRequest();
    }

    private void setNomenclatureTypeValues(NomenclatureType nt) {
        // The code is stored as typed, untrimmed; a blank name is stored as null and any other
        // name is trimmed.
        nt.setCode(tfCode.getText());
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            nt.setName(null);
        } else {
            nt.setName(tfName.getText().trim());
        }
    }

    /**
     * Checks the code, then the name, stopping at the first one that is null or only spaces: an
     * error alert names that field and focus moves to it. Only when both pass are the values
     * copied into nt.
     */
    private boolean doPresaveNomenclatureType(NomenclatureType nt) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("nomenclaturetype.code"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfCode.requestFocus();
                return false;
            }
        }

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("nomenclaturetype.name"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfName.requestFocus();
                return false;
            }
        }

        setNomenclatureTypeValues(nt);
        return true;
    }

    @Override
    public void handleClose() {
        // Closing this way sets the result to CANCEL, and only after the unsaved-changes check
        // allows it.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // On a save reply the result is set to OK before the dialog closes; the change broadcast
        // and the close run on the FX thread.
        if (REQ_SAVE_NOMENCLATURE_TYPE.equals(reqKey)) {
            oldNomenclatureType = new NomenclatureType(nomenclatureType);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturetype");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(final int status, final Exception error, final String reqKey) {
        // The exception message is tried as a JSON ServerResponse whose translated key, formatted
        // with its data when possible, becomes the alert text; otherwise the localized message,
        // the raw message, or a generic unknown-error text is used. The dialog stays open.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (Exception e) {
            // not a server response body; fall back to the exception message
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
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        // Fields are disabled rather than hidden, so their values stay readable; only the Save
        // button is hidden.
        tfName.setDisable(!allow);
        tfCode.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
