/*
 * Imports product weight EAN templates from a chosen .xlsx file through one request made from an
 * edit dialog. handleOpenFile stores the picked file, and handleImport locks the buttons, shows a
 * spinning indicator and sends the request with this controller as its callback and
 * REQ_IMPORT_PRODUCTS_WEIGHT_EAN as its key. The reply comes back through responseDone or
 * responseError. inProcess stays true while the request is pending, so canBeClosed and handleClose
 * refuse to close the dialog until one of them runs.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.ImportProductWeightEanRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.FileChooserDialog;

import java.io.File;
import java.util.LinkedHashMap;

import javafx.animation.Animation;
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

/**
 * Dialog controller that imports product weight EAN templates from a chosen spreadsheet with a
 * single request.
 */
public class ImportProductWeightEanController implements EditController, NetworkCallback<Object> {

    /**
     * Passed with the request and compared in responseDone to recognise this reply.
     */
    private static final String REQ_IMPORT_PRODUCTS_WEIGHT_EAN = "import_products_weight_ean";

    @FXML TextField tfFileName;
    @FXML Button bnOpenFile;
    @FXML Button bnImport;
    @FXML Button bnClose;
    @FXML Label lprocessing;
    @FXML
    ImageView processingImage;

    private AbstractEditDialog stage;
    private File file;
    private Timeline timeline;
    /**
     * True from sending the import until a reply or error arrives; canBeClosed reads it.
     */
    private boolean inProcess = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
    }

    public boolean canBeClosed() {
        return !inProcess;
    }

    public void handleOpenFile() {
        String title = Translation.translate("dialog.openfile");
        // The chooser offers only files of the .xlsx workbook MIME type.
        FileChooserDialog fcd = new FileChooserDialog(title, null, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        File f = fcd.showOpenDialog(stage);
        // A cancelled chooser returns null, which keeps the previously chosen file.
        if(f != null) {
            this.file = f;
            tfFileName.setText(f.getAbsolutePath());
        }
    }

    public void handleImport() {
        // Without a file the error is shown and the method returns before any control is disabled
        // or any request is made.
        if(this.file == null) {
            String msg = Translation.translate("error.import.nullfile");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // All three buttons are disabled so a second import cannot start and the Close button
        // cannot end the dialog while the request is pending.
        inProcess = true;
        bnOpenFile.setDisable(true);
        bnImport.setDisable(true);
        bnClose.setDisable(true);

        this.timeline = new Timeline();
        this.timeline.setCycleCount(Animation.INDEFINITE);

        lprocessing.setVisible(true);
        processingImage.setVisible(true);

        // One key frame that takes the rotation to 360 degrees over 5000 ms, repeated without end,
        // turns the image one full turn every five seconds.
        this.timeline.getKeyFrames().add(new KeyFrame(
        Duration.millis(5000),new KeyValue(processingImage.rotateProperty(), 360)));
        this.timeline.play();

        ImportProductWeightEanRequest req = new ImportProductWeightEanRequest(file, this, REQ_IMPORT_PRODUCTS_WEIGHT_EAN);
        req.makeRequest();
    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    @Override
    public void handleClose() {
        if(this.canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Only the reply to the import key is handled; any other key is ignored.
        if (reqKey.equals(REQ_IMPORT_PRODUCTS_WEIGHT_EAN)) {
            inProcess = false;
            timeline.stop();
            // On the FX thread, "product" is sent over the session's update endpoint before the
            // dialog closes; this needs the endpoint to be set in Session.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // State is reset and the controls are unlocked, so the user can pick another file and
        // retry.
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
            // The error text is read as a JSON ServerResponse; if it does not parse, resp stays
            // null and the generic unknown-server-error text is used.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    // The translated message key serves as the format pattern with the response
                    // data as its argument; if formatting throws, the plain translation is used.
                    msg = String.format(
                            Translation.translate(resp.getMessageKey()),
                            resp.getData()
                    );
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            msg = Translation.translate("error.server.unknown");
        }
        final String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        // Read-only mode disables the file field and hides the open and import buttons; the close
        // button is left as it is.
        this.tfFileName.setDisable(!allow);
        bnOpenFile.setVisible(allow);
        bnImport.setVisible(allow);

        lprocessing.setDisable(!allow);
        processingImage.setDisable(!allow);
    }
}
