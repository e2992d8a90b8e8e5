/*
 * Runs a JavaFX dialog for creating or editing a product status and sending it to the server.
 * setProductStatus fills the form, or builds a blank record with a random id, and keeps a snapshot
 * copy. canBeClosed compares a freshly filled copy against that snapshot to detect unsaved edits.
 * handleSave validates the form and posts a filled copy; the callbacks either close the dialog
 * with an OK result or show the server's error. setProductStatus and setAllowEdition touch the
 * injected controls, so they need the FXML already loaded.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ProductStatus;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostProductStatusRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ProductStatusEditController implements EditController, NetworkCallback<Object> {
    /**
     * Request key passed with the save and checked in responseDone, so only the save's reply
     * closes the dialog.
     */
    private static final String REQ_SAVE_PRODUCTSTATUS = "productstatus_save";

    @Override
    public Stage getStage() {
        return stage;
    }

    @FXML
    public TextField tfCode;

    @FXML
    public TextField tfName;

    @FXML
    public TextArea taDescription;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    private ProductStatus productStatus;
    private ProductStatus oldProductStatus;

    /**
     * A null argument means a new status: the form is left empty, and the blank code matches what
     * setProductStatusValues reads from an empty code field.
     */
    public void setProductStatus(ProductStatus productStatus) {
        this.productStatus = productStatus;
        if (productStatus != null) {
            tfCode.setText(productStatus.getCode());
            tfName.setText(productStatus.getName());
            taDescription.setText(productStatus.getDescription());
        } else {
            this.productStatus = new ProductStatus();
            this.productStatus.setId(UUID.randomUUID());
            this.productStatus.setCode("");
        }
        // Snapshot taken after setup; canBeClosed treats it as the unchanged baseline.
        oldProductStatus = new ProductStatus(this.productStatus);
    }

    /**
     * The permission check is posted to the FX thread; the WRITE permission on "productstatus"
     * decides whether the form is editable.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("productstatus", EmployeePermissions.Permission.WRITE));
        });
    }

    public boolean canBeClosed() {
        // Fills a copy so that checking for changes never writes form values into productStatus.
        ProductStatus ps = new ProductStatus(productStatus);
        setProductStatusValues(ps);
        if (ps.equals(oldProductStatus)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, productStatus.getName() != null ? productStatus.getName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        ProductStatus ps = new ProductStatus(productStatus);
        if (!doPresaveProductStatus(ps)) {
            return;
        }

        PostProductStatusRequest req = new PostProductStatusRequest(ps, this, REQ_SAVE_PRODUCTSTATUS);
        req.makeRequest();
    }

    /**
     * The code is only trimmed, while a blank name or description becomes null. For example, a
     * name of "  " is stored as null and " Ok " as "Ok".
     */
    private void setProductStatusValues(ProductStatus ps) {
        ps.setCode(tfCode.getText().trim());

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            ps.setName(null);
        } else {
            ps.setName(tfName.getText().trim());
        }

        if (taDescription.getText() == null || taDescription.getText().trim().equals("")) {
            ps.setDescription(null);
        } else {
            ps.setDescription(taDescription.getText().trim());
        }
    }

    private boolean doPresaveProductStatus(ProductStatus ps) {
        // Code and name are both required; a blank one shows an error and focuses that field.
        // Returning false makes handleSave send nothing.
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productstatus.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productstatus.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        setProductStatusValues(ps);
        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // A CANCEL result tells the caller that nothing was saved.
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_SAVE_PRODUCTSTATUS.equals(reqKey)) {
            // Resets the baseline before closing, so the closed dialog no longer counts as having
            // unsaved edits.
            oldProductStatus = new ProductStatus(productStatus);
            stage.setResult(ButtonType.OK);
            // Closing and the "productstatus" message on the session's update endpoint run on the
            // FX thread, where stage work must happen.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productstatus");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // Tries to read the body as a ServerResponse. Jackson rejects a null body with
        // IllegalArgumentException and bad JSON with JsonProcessingException, and both leave resp
        // null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        }catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        // Message fallback order: the translated server message key, then the raw body, then a
        // generic unknown-error text.
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");

        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        taDescription.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
