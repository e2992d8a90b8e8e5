/*
 * Runs a dialog that uploads a chosen spreadsheet of product selection addresses to the server and
 * reports the outcome. init fills the mode combo box, handleOpenFile records the file, and
 * handleImport checks the inputs, locks the buttons, starts a spinning busy image and sends the
 * request with this controller as the callback. responseDone or responseError then ends the busy
 * state: success broadcasts update messages and closes the dialog, while failure re-enables the
 * controls and shows either an error-list dialog or an alert. The shared inProcess flag keeps
 * handleClose from closing the dialog while a request is outstanding.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ProductSelectionAddressMode;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.ImportProductsSelectionAddressesRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ImportProductsSelectionAddressesController implements EditController, NetworkCallback<Object> {

    /**
     * Key sent with the request and checked in responseDone, so only a reply to this import closes
     * the dialog.
     */
    private static final String REQ_IMPORT_PRODUCTSSELECTIONADDRESSES = "import_productsselectionaddresses";

    @FXML
    TextField tfFileName;
    @FXML
    ComboBox<ProductSelectionAddressMode> cbMode;
    @FXML
    IntegerSpinner spListIndex;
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
    /**
     * Set only by handleOpenFile when a file is picked; until then it is null, which handleImport
     * rejects.
     */
    private File file;
    /**
     * Recreated on each import. Both callbacks call stop on it without a null check, so they rely
     * on handleImport having created it.
     */
    private Timeline timeline;
    /**
     * True from the start of an import until either callback runs; canBeClosed reads it.
     */
    private boolean inProcess = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        cbMode.getItems().addAll(ProductSelectionAddressMode.values());
        // The cell factory renders the rows of the open drop-down, each showing its mode's
        // translated display key; empty or null cells get no text, so reused cells do not keep
        // stale labels.
        cbMode.setCellFactory(param -> new ListCell<ProductSelectionAddressMode>() {
            @Override
            protected void updateItem(ProductSelectionAddressMode item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(Translation.translate(item.getDisplay()));
                } else {
                    setText(null);
                }
            }
        });
        // The button cell draws the selected value in the closed combo box; without it, that value
        // would show through the default conversion instead of the translated label.
        cbMode.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(ProductSelectionAddressMode item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(Translation.translate(item.getDisplay()));
                } else {
                    setText(null);
                }
            }
        });
    }

    public boolean canBeClosed() {
        return !inProcess;
    }

    public void handleOpenFile() {
        String title = Translation.translate("dialog.openfile");
        // The chooser is given the MIME type of .xlsx workbooks.
        FileChooserDialog fcd = new FileChooserDialog(title, null,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        File f = fcd.showOpenDialog(stage);

        // A null result leaves the earlier selection and the path text untouched.
        if (f != null) {
            file = f;
            tfFileName.setText(f.getAbsolutePath());
        }
    }

    public void handleImport() {
        // Each check shows a modal alert and returns before any state changes, so a rejected
        // attempt leaves the dialog editable.
        if (file == null) {
            String msg = Translation.translate("error.import.nullfile");

            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (cbMode.getValue() == null) {
            AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR,
                    String.format(Translation.translate("error.notempty"),
                            Translation.translate("productselectionaddress.mode")), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (spListIndex.getValue() == null) {
            AlertDialog alert = new AlertDialog(getStage(), Alert.AlertType.ERROR,
                    String.format(Translation.translate("error.notempty"),
                            Translation.translate("product.selectionaddress.import.listindex")), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Set before the request is made, so the close guard covers the whole round trip.
        inProcess = true;

        // All three buttons are disabled, so a second import cannot start and the dialog cannot be
        // closed mid-request.
        bnOpenFile.setDisable(true);
        bnImport.setDisable(true);
        bnClose.setDisable(true);

        timeline = new Timeline();
        timeline.setCycleCount(Timeline.INDEFINITE);
        lprocessing.setVisible(true);
        processingImage.setVisible(true);
        // One key frame rotating to 360 degrees at 5000 ms, repeated indefinitely, turns the image
        // once every five seconds, which is 72 degrees per second.
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(5000),
                new KeyValue(processingImage.rotateProperty(),360)));
        timeline.play();

        // The mode is sent in its integer form from asInt, along with the list index, the file,
        // this controller as the callback and the request key.
        ImportProductsSelectionAddressesRequest req = new ImportProductsSelectionAddressesRequest(
                spListIndex.getValue(), cbMode.getValue().asInt(), file, this,
                REQ_IMPORT_PRODUCTSSELECTIONADDRESSES);
        req.makeRequest();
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
        // Replies under other keys are ignored, and the dialog stays busy.
        if (reqKey.equals(REQ_IMPORT_PRODUCTSSELECTIONADDRESSES)) {
            inProcess = false;
            timeline.stop();
            // Scene work is posted to the JavaFX application thread; the three update messages go
            // out before the dialog closes.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroup");
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroupstoragearea");

                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The request key is not checked here, so any failure reported to this controller clears
        // the busy state.
        inProcess = false;
        timeline.stop();

        // Hiding the indicator and re-enabling the buttons on the JavaFX thread lets the user
        // correct the input and retry.
        Platform.runLater(() -> {
            lprocessing.setVisible(false);
            processingImage.setVisible(false);

            bnOpenFile.setDisable(false);
            bnImport.setDisable(false);
            bnClose.setDisable(false);
        });

        String msg = null;

        // The exception message is first read as a JSON ServerResponse; if parsing throws, resp
        // stays null and the raw exception text is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap>  resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response; fall back to the exception message below
            resp = null;
        }

        // When the response carries data, its string form is shown in ImportErrorListDialog;
        // otherwise the response's message key is translated for a plain alert.
        if (resp != null) {
            String finalData = String.valueOf(resp.getData());
            if (resp.getData() != null) {
                Platform.runLater(() -> {
                    ImportErrorListDialog dlg = new ImportErrorListDialog(stage, finalData);
                    dlg.showAndWait();
                });
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message is preferred; when both messages are null, a translated
            // generic server error is used.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        // msg is left null in the error-list case, so no extra alert appears on top of that
        // dialog.
        if (msg != null) {
            final String finalMsg = msg;
            Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
                alert.showAndWait();
            });
        }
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
