/*
 * Runs a dialog that uploads a chosen spreadsheet of storage places to the server, in one of two
 * variants selected by the button pressed. init posts a permission check that shows or hides the
 * import controls, and handleOpenFile records the file. Both import buttons go through importData,
 * which locks the controls, starts a spinning busy image and sends the request with this
 * controller as the callback. responseDone broadcasts a storage place update and closes the
 * dialog, while responseError unlocks the controls and shows either an error-list dialog or an
 * alert. The shared inProcess flag blocks handleClose while a request is outstanding.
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
import com.ralderia.wms.wmsclient.net.request.ImportStoragePlacesWarehouseRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.FileChooserDialog;
import com.ralderia.wms.wmsclient.stage.ImportErrorListDialog;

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

public class ImportStoragePlacesController implements EditController, NetworkCallback<Object> {

    /**
     * Key sent with the request; responseDone acts only on replies carrying it.
     */
    private static final String REQ_IMPORT_STORAGEPLACES = "import_storageplaces";

    @FXML
    TextField tfFileName;
    @FXML
    Button bnOpenFile;
    @FXML
    Button bnImportWarehouse;
    @FXML
    Button bnImportStorageAreas;
    @FXML
    Button bnClose;
    @FXML
    Label lprocessing;
    @FXML
    ImageView processingImage;

    private AbstractEditDialog stage;
    private File file;
    private Timeline timeline;
    private boolean inProcess = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        // The check is posted to the JavaFX thread and runs after init returns; editing is allowed
        // only when the session employee holds WRITE on "storageplace".
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("storageplace", EmployeePermissions.Permission.WRITE));
        });
    }

    public boolean canBeClosed() {
        return !inProcess;
    }

    public void handleOpenFile() {
        String title = Translation.translate("dialog.openfile");
        FileChooserDialog fcd = new FileChooserDialog(title, null,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        File f = fcd.showOpenDialog(stage);

        if (f != null) {
            file = f;
            tfFileName.setText(f.getAbsolutePath());
        }
    }

    /**
     * warehouseAll picks the variant sent to the server: true from handleImportWarehouse, false
     * from handleImportStorageAreas. A missing file stops the import with an alert before any
     * state changes.
     */
    private void importData(boolean warehouseAll) {
        if (file == null) {
            String msg = Translation.translate("error.import.nullfile");

            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Set before the request, so handleClose refuses to close during the round trip.
        inProcess = true;

        // Both import buttons and Close are disabled, so no second request can start while one is
        // pending.
        bnOpenFile.setDisable(true);
        bnImportWarehouse.setDisable(true);
        bnImportStorageAreas.setDisable(true);
        bnClose.setDisable(true);

        timeline = new Timeline();
        timeline.setCycleCount(Timeline.INDEFINITE);
        lprocessing.setVisible(true);
        processingImage.setVisible(true);
        // Rotating to 360 degrees over 5000 ms, repeated indefinitely, gives one full turn every
        // five seconds.
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(5000),
                new KeyValue(processingImage.rotateProperty(),360)));
        timeline.play();

        ImportStoragePlacesWarehouseRequest req = new ImportStoragePlacesWarehouseRequest(warehouseAll,
                file, this, REQ_IMPORT_STORAGEPLACES);
        req.makeRequest();
    }

    public void handleImportWarehouse() {
        importData(true);
    }

    public void handleImportStorageAreas() {
        importData(false);
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        if (!canBeClosed())
            return;
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Replies under any other key are ignored.
        if (reqKey.equals(REQ_IMPORT_STORAGEPLACES)) {
            inProcess = false;
            timeline.stop();
            // Scene work runs on the JavaFX thread; the storageplace update is sent before the
            // dialog closes.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("storageplace");

                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // There is no key check here, so any failure clears the busy state and re-enables the
        // controls for a retry.
        inProcess = false;
        timeline.stop();

        Platform.runLater(() -> {
            lprocessing.setVisible(false);
            processingImage.setVisible(false);

            bnOpenFile.setDisable(false);
            bnImportWarehouse.setDisable(false);
            bnImportStorageAreas.setDisable(false);
            bnClose.setDisable(false);
        });

        String msg = null;

        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap>  resp = null;
        // The exception message is parsed as a JSON ServerResponse; a parse failure leaves resp
        // null and falls back to the exception's own text.
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response; fall back to the exception message below
            resp = null;
        }

        if (resp != null) {
            String finalData = String.valueOf(resp.getData());
            // Response data is shown as an import error list; without data, the translated message
            // key becomes the alert text.
            if (resp.getData() != null) {
                Platform.runLater(() -> {
                    ImportErrorListDialog dlg = new ImportErrorListDialog(stage, finalData);
                    dlg.showAndWait();
                });
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // When both messages are null, a translated generic server error is used.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        // msg stays null in the error-list case, so only one dialog is shown per failure.
        if (msg != null) {
            String finalMsg = msg;
            Platform.runLater(()-> {
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
                alert.showAndWait();
            });
        }
    }

    @Override
    public void setAllowEdition(boolean allow) {
        // In read-only mode the path field and busy indicators are disabled and the open and both
        // import buttons are hidden, while Close stays visible.
        tfFileName.setDisable(!allow);
        bnOpenFile.setVisible(allow);
        bnImportWarehouse.setVisible(allow);
        bnImportStorageAreas.setVisible(allow);
        lprocessing.setDisable(!allow);
        processingImage.setDisable(!allow);
    }
}
