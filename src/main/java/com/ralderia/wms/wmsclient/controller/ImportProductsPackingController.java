/*
 * Drives the import of product packing data from a spreadsheet through a modal edit dialog,
 * mirroring the product import flow with its own request type and key. handleOpenFile stores the
 * chosen file, and handleImport needs that file before it locks the form, spins the progress image
 * and sends an ImportProductsPackingRequest that reports back to this controller. responseDone,
 * for the matching key, stops the animation, queues refresh messages for product groups, products
 * and group storage areas, and closes the dialog. responseError restores the form and shows a
 * localized message decoded from the error body.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.ImportProductsPackingRequest;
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

public class ImportProductsPackingController implements EditController, NetworkCallback<Object> {

    /**
     * Passed with each request and compared in responseDone; a different key there leaves the
     * dialog open.
     */
    private static final String REQ_IMPORT_PRODUCTS_PACKING = "import_products_packing";

    @FXML TextField tfFileName;
    @FXML Button bnOpenFile;
    @FXML Button bnImport;
    @FXML Button bnClose;
    @FXML Label lprocessing;
    @FXML
    ImageView processingImage;

    private AbstractEditDialog stage;
    private File file;
    /**
     * Recreated on every import and stopped by either callback.
     */
    private Timeline timeline;
    /**
     * Set only while a request is pending; it keeps the dialog from closing through handleClose.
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
        FileChooserDialog fcd = new FileChooserDialog(title, null, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        // A null result means the user cancelled, so the stored file and the field text are kept.
        File f = fcd.showOpenDialog(stage);
        if(f != null) {
            this.file = f;
            tfFileName.setText(f.getAbsolutePath());
        }
    }

    public void handleImport() {
        // A missing file ends here with an error alert before any state changes.
        if(this.file == null) {
            String msg = Translation.translate("error.import.nullfile");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Locking comes before the network call so a repeated import or a close is impossible
        // until a callback clears the flag.
        inProcess = true;
        bnOpenFile.setDisable(true);
        bnImport.setDisable(true);
        bnClose.setDisable(true);

        this.timeline = new Timeline();
        this.timeline.setCycleCount(Animation.INDEFINITE);

        lprocessing.setVisible(true);
        processingImage.setVisible(true);

        // One turn of the image per 5000 ms cycle, repeated indefinitely until a callback stops
        // the timeline.
        this.timeline.getKeyFrames().add(new KeyFrame(
        Duration.millis(5000),new KeyValue(processingImage.rotateProperty(), 360)));
        this.timeline.play();

        ImportProductsPackingRequest req = new ImportProductsPackingRequest(file, this, REQ_IMPORT_PRODUCTS_PACKING);
        req.makeRequest();
    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    @Override
    public void handleClose() {
        // The close button is disabled during an import, and this check also blocks other close
        // paths; the result is CANCEL.
        if(this.canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_IMPORT_PRODUCTS_PACKING)) {
            inProcess = false;
            timeline.stop();
            // The refresh messages and stage.close are queued with runLater so they run on the
            // JavaFX application thread.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroup");
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroupstoragearea");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // The flag and timeline are reset at once, while the widget changes are queued for the
        // JavaFX thread.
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
            // Any parse failure is swallowed and leaves resp null.
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        // Message choice: no parsed body gives the generic server-error key, a body without data
        // gives its translated key, and a body with data tries to format the translation with it.
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    // If the translated pattern has no placeholder the data is ignored; a
                    // placeholder that does not fit the map throws, and the catch falls back to
                    // the bare translation.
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
        // Shown after the controls are re-enabled, owned by the same dialog stage.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        // When editing is not allowed the file field is disabled, the open and import buttons
        // hidden, and the progress label and image disabled.
        this.tfFileName.setDisable(!allow);
        bnOpenFile.setVisible(allow);
        bnImport.setVisible(allow);

        lprocessing.setDisable(!allow);
        processingImage.setDisable(!allow);
    }
}
