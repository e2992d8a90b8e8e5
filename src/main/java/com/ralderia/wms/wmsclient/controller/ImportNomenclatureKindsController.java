/*
 * Imports a spreadsheet of nomenclature kinds by sending a user-chosen file to the server in one
 * request and reporting how it went. handleOpenFile stores the picked file, and handleImport then
 * sets inProcess, locks the buttons, starts a spinning image and sends the request with this
 * controller as its callback. The two callbacks end the busy state: responseDone broadcasts update
 * messages and closes the dialog, while responseError unlocks the controls and shows a translated
 * error. init must run first, because it sets the stage that owns every dialog and applies the
 * write permission.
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
import com.ralderia.wms.wmsclient.net.request.ImportNomenclatureKindsRequest;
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

/**
 * Контроллер диалога для импорта списка видов номенклатуры из Excel
 */
public class ImportNomenclatureKindsController implements EditController, NetworkCallback<Object> {
    /**
     * Key sent with the import request; responseDone acts only on a reply that carries it.
     */
    private static final String REQ_IMPORT_NOMENCLATURE_KINDS = "import_nomenclature_kinds";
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

    /**
     * Set by init and used as the owner of the file chooser and of every alert.
     */
    private AbstractEditDialog stage;
    /**
     * Stays null until a file is chosen, and handleImport will not send anything while it is null.
     */
    private File file;
    private Timeline timeline;

    /**
     * True from the moment the request is sent until either callback runs; canBeClosed and
     * handleClose read it to keep the dialog open in between.
     */
    private boolean inProcess = false;

    @Override
    public Stage getStage() {
        return this.stage;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        // The permission check is queued on the JavaFX thread, so it runs after init has returned.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();

            // Without write permission on nomenclature kinds, the open and import buttons are
            // hidden and the file field is disabled.
            setAllowEdition(emp.havePermission("nomenclaturekind", EmployeePermissions.Permission.WRITE));
        });
    }

    public boolean canBeClosed() {
        return !inProcess;
    }

    /**
     * событие - открыть файл Excel
     */
    public void handleOpenFile() {
        String title = Translation.translate("dialog.openfile");
        // The chooser is limited to the MIME type of .xlsx workbooks.
        FileChooserDialog fcd = new FileChooserDialog(title, null, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        File f = fcd.showOpenDialog(this.stage);

        // A cancelled chooser yields null, which keeps the earlier selection and its path text.
        if (f != null) {
            file = f;
            tfFileName.setText(f.getAbsolutePath());
        }
    }

    /**
     * событие - импортировать виды номенклатуры
     */
    public void handleImport() {
        if (file == null) {
            String msg = Translation.translate("error.import.nullfile");
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Close is disabled as well, so only a callback can unlock or close the dialog while the
        // request runs.
        inProcess = true;
        bnOpenFile.setDisable(true);
        bnImport.setDisable(true);
        bnClose.setDisable(true);

        // animation
        timeline = new Timeline();
        timeline.setCycleCount(Timeline.INDEFINITE);

        lprocessing.setVisible(true);
        processingImage.setVisible(true);

        // One key frame rotates the image to 360 degrees at 5000 ms, and with INDEFINITE cycles it
        // turns once every five seconds until it is stopped.
        timeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(5000),
                        new KeyValue(processingImage.rotateProperty(), 360)));
        timeline.play();

        // The reply comes back through responseDone or responseError together with this key.
        ImportNomenclatureKindsRequest req = new ImportNomenclatureKindsRequest(file, this, REQ_IMPORT_NOMENCLATURE_KINDS);
        req.makeRequest();
    }

    /**
     * Left empty because this dialog imports through handleImport and has nothing to save.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // This path sets the CANCEL result, while a successful import closes the stage without
            // setting any result.
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_IMPORT_NOMENCLATURE_KINDS)) {
            inProcess = false;
            timeline.stop();

            // Other views are told that both nomenclature types and kinds changed, and then the
            // dialog closes on the JavaFX thread.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturetype");
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturekind");

                this.stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The busy state is reset first, so the dialog can be closed again whatever message
        // follows.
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
            // The exception message is first read as a JSON ServerResponse, so a server error can
            // be shown through its message key.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (Exception e) {
            // not a server response, fall back to the exception message
            resp = null;
        }

        String msg;

        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text serves as a format pattern with the data map as its
                    // single argument, and the plain translation is shown if formatting throws.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message is preferred, then the plain message, and the generic
            // unknown-error text is used only when both are null.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        // Copied into an effectively final variable so the lambda can capture it.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * устанавливаем режим редактирования - если отключить его, элементы управления будут заблокированы
     *
     * @param allow - разрешить редактирование или нет
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfFileName.setDisable(!allow);
        // The buttons are hidden rather than disabled, and bnClose is left alone so a read-only
        // user can still leave.
        bnOpenFile.setVisible(allow);
        bnImport.setVisible(allow);
        lprocessing.setDisable(!allow);
        processingImage.setDisable(!allow);
    }
}
