/*
 * Drives a dialog that lets a user pick a spreadsheet file and send it to the server as a
 * nomenclature group import. init stores the owning dialog and applies the session employee's
 * write permission to the controls. handleImport locks the buttons, starts an endless spinner
 * animation and fires the request with this controller as its callback. responseDone or
 * responseError then clears the in-process flag and stops the spinner, and either announces the
 * change and closes, or restores the controls and shows a translated error. While an import is
 * outstanding, handleClose does nothing.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.ImportNomenclatureGroupsRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.FileChooserDialog;

import java.io.File;
import java.util.LinkedHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ImportNomenclatureGroupsController implements EditController, NetworkCallback<Object> {

    /**
     * Passed with the request and compared in responseDone, so only the reply to this import
     * closes the dialog.
     */
    private static final String REQ_IMPORT_NOMENCLATURE_GROUPS = "import_nomenclature_groups";

    @FXML
    TextField tfFileName;
    @FXML
    Button bnOpenFile;
    @FXML
    Button bnImport;
    @FXML
    Button bnClose;

    @FXML
    Label lprocessing;
    @FXML
    ImageView processingImage;

    private AbstractEditDialog stage;

    private File file;

    private Timeline timeline;
    /**
     * True only from handleImport until a response arrives; canBeClosed and handleClose read it to
     * block closing mid-import.
     */
    private boolean inProcess = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * The stage kept here is the owner of every chooser and alert, so init must run before any
     * handler; the permission check is posted to the JavaFX thread.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("nomenclaturegroup", EmployeePermissions.Permission.WRITE));
        });
    }

    public boolean canBeClosed() {
        return !inProcess;
    }

    public void handleOpenFile() {
        String title = Translation.translate("dialog.openfile");
        // The filter is the MIME type of .xlsx workbooks; no initial directory is given.
        FileChooserDialog fcd = new FileChooserDialog(title, null,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        File f = fcd.showOpenDialog(stage);
        // A cancelled chooser returns null, which keeps any file chosen earlier.
        if (f != null) {
            file = f;
            tfFileName.setText(f.getAbsolutePath());
        }
    }

    public void handleImport() {
        if (file == null) {
            String msg = Translation.translate("error.import.nullfile");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Flag and buttons are set before the request starts, so neither a second import nor a
        // close can begin while one is pending.
        inProcess = true;
        bnOpenFile.setDisable(true);
        bnImport.setDisable(true);
        bnClose.setDisable(true);

        timeline = new Timeline();
        timeline.setCycleCount(Timeline.INDEFINITE);
        lprocessing.setVisible(true);

        processingImage.setVisible(true);
        // One frame reaching 360 degrees at 5000 ms, repeated indefinitely, turns the image once
        // every five seconds until stop is called.
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(5000),
                new KeyValue(processingImage.rotateProperty(), 360)));
        timeline.play();

        ImportNomenclatureGroupsRequest req = new ImportNomenclatureGroupsRequest(file, this, REQ_IMPORT_NOMENCLATURE_GROUPS);
        req.makeRequest();
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // Closing reports CANCEL as the dialog result.
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Replies with any other key are ignored, leaving the flag set and the spinner running.
        if (reqKey.equals(REQ_IMPORT_NOMENCLATURE_GROUPS)) {
            inProcess = false;
            timeline.stop();
            Platform.runLater(() -> {
                // Announces the changed entity name over the session's update endpoint before
                // closing.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturegroup");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // Unlike responseDone, this runs for any request key and re-enables every button, so the
        // user can retry or close.
        inProcess = false;
        timeline.stop();
        Platform.runLater(() -> {
            lprocessing.setVisible(false);
            processingImage.setVisible(false);
            bnOpenFile.setDisable(false);
            bnImport.setDisable(false);
            bnClose.setDisable(false);
        });

        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // If the body can't be parsed, resp stays null and the generic unknown-server-error
            // text is shown.
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated message key serves as a format pattern with the response data
                    // as its single argument; if formatting throws, the plain translation is used.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            msg = Translation.translate("error.server.unknown");
        }
        // Copied into a variable that is never reassigned so the lambda can capture it.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        tfFileName.setDisable(!allow);
        bnOpenFile.setVisible(allow);
        bnImport.setVisible(allow);
        lprocessing.setDisable(!allow);
        processingImage.setDisable(!allow);
    }
}
