/*
 * JavaFX controller for a dialog that edits one Quality record. setQuality must run before init,
 * because init copies the record's fields into the form and setQuality keeps a copy as the
 * baseline for spotting unsaved edits. Saving validates a copy of the record, fills it from the
 * form and posts it asynchronously; responseDone or responseError then closes the dialog or shows
 * an alert. Closing rebuilds a record from the form, compares it with the baseline and asks for
 * confirmation only if they differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostQualityRequest;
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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class QualityEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request key passed with the save request and checked in responseDone to recognise its reply.
     */
    private static final String REQ_SAVE_QUALITY = "quality_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public CheckBox cbShipReady;
    @FXML
    public CheckBox cbDefect;
    @FXML
    public TextArea taComment;
    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;

    private Quality quality;
    /**
     * Baseline copy made in setQuality; canBeClosed compares form-derived values against it.
     */
    private Quality oldQuality;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * A null argument means a new record, which gets a random UUID; the baseline copy is taken
     * afterwards so it carries that id too.
     */
    public void setQuality(Quality quality) {
        if (quality != null) {
            this.quality = quality;
        } else {
            this.quality = new Quality();
            this.quality.setId(UUID.randomUUID());
        }
        oldQuality = new Quality(this.quality);
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(40);
        tfCode.setText(quality.getCode());
        tfName.setText(quality.getName());
        stage.setMainTitleText(quality.getName());
        cbShipReady.setSelected(quality.isAllowShip());
        cbDefect.setSelected(quality.isDefect());
        taComment.setText(quality.getComment());
        // The permission check runs in a later FX event, reading the session's employee then;
        // until it runs the fields stay editable.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("quality", EmployeePermissions.Permission.WRITE));
        });
    }

    public boolean canBeClosed() {
        // Form values go onto a copy so the edited record stays unchanged; because
        // setQualityValues trims text, typing "Red " over "Red" still counts as unchanged.
        Quality q = new Quality(quality);
        setQualityValues(q);
        if (q.equals(oldQuality)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, quality.getName() != null ? quality.getName() : "");
        AlertDialog alert =
                new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Any answer other than YES, including closing the alert, keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }


    @Override
    public void handleSave() throws JsonProcessingException {
        // Sending a copy leaves the quality field holding its pre-save values if the request
        // fails.
        Quality q = new Quality(quality);
        if (!doPresaveQuality(q)) {
            return;
        }
        PostQualityRequest req = new PostQualityRequest(q, this, REQ_SAVE_QUALITY);
        req.makeRequest();
    }

    private boolean doPresaveQuality(Quality q) {

        // Whitespace-only input such as "   " trims to empty and is rejected like null; focus
        // moves to the offending field.
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                                                Translation.translate("quality.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                                                Translation.translate("quality.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        setQualityValues(q);
        return true;
    }

    private void setQualityValues(Quality q) {
        // Text is trimmed before storing; a null widget value stays null instead of becoming
        // empty.
        q.setCode(tfCode.getText() != null ? tfCode.getText().trim() : null);
        q.setName(tfName.getText() != null ? tfName.getText().trim() : null);
        q.setAllowShip(cbShipReady.isSelected());
        q.setDefect(cbDefect.isSelected());
        q.setComment(taComment.getText() != null ? taComment.getText().trim() : null);
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // CANCEL tells the caller nothing was saved, as opposed to the OK set after a
            // successful save.
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Replies with any other key are ignored.
        if (reqKey.equals(REQ_SAVE_QUALITY)) {
            stage.setResult(ButtonType.OK);
            // The result is set immediately, while the "quality" update message and the close are
            // deferred to the FX thread.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("quality");
                stage.close();
            });
            return;
        }
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {

        // The error body is expected to be ServerResponse JSON, and its message key is translated
        // for the alert.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // Unparseable or null bodies raise one of the caught exceptions and fall back to a
            // null response.
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        // Message priority: the translated messageKey if the body parsed, otherwise the raw body,
        // otherwise the generic unknown-server-error text.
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
        cbShipReady.setDisable(!allow);
        cbDefect.setDisable(!allow);
        taComment.setDisable(!allow);
        // The save button is hidden rather than disabled, so read-only users see no save action at
        // all.
        bnSave.setVisible(allow);
    }
}
