/*
 * Drives a dialog that edits one EAN: a code plus a packing type and an EAN type chosen from lists
 * fetched from the server. init starts both list requests. Each response fills its combo box and
 * then, on the JavaFX thread, loads the EAN's values into the fields and snapshots them in oldEan.
 * OK validates the fields and checks the code is unique among productEans, then writes the values
 * into the EAN and closes with OK. Cancel compares the fields with the snapshot and asks before
 * discarding changes, and request failures become a translated error alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.EAN;
import com.ralderia.wms.common.model.EANType;
import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetEANTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingTypeListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EanEditController implements EditDialogController<EAN>, NetworkCallback<Object> {
    /**
     * Request keys sent with each request and handed back in responseDone and responseError to
     * tell the two list responses apart.
     */
    private static final String REQ_PACKINGTYPE_LIST     = "packingtype_list";
    private static final String REQ_EANTYPE_LIST         = "eantype_list";

    private static final Logger logger = LoggerFactory.getLogger(EanEditController.class);

    @FXML
    private TextFieldLimited tfCode;
    @FXML
    private ComboBox<PackingType> cbPackingType;
    @FXML
    private ComboBox<EANType> cbEANType;

    @FXML
    private Button bnOk;

    private EAN ean;
    /**
     * Copy of ean taken once data has loaded; canBeClosed compares the current field values
     * against it to detect unsaved edits.
     */
    private EAN oldEan;
    /**
     * Other EANs of the same product, used by checkEans to reject a duplicate code; must be set
     * before OK is handled.
     */
    private List<EAN> productEans;
    private boolean disable;

    private AbstractEditDialog stage;
    /**
     * Starts at 2 and is counted down once per list response.
     */
    private CountDownLatch requestsToSent;

    public EAN getEan() {
        return ean;
    }
    public Stage getStage() {
        return stage;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setProductEANs(List<EAN> productEans) {
        this.productEans = productEans;
    }

    @Override
    public void init(EAN ean, AbstractEditDialog stage) {
        this.ean = ean;
        this.stage = stage;
        // Caps typed input at the model's code length limit.
        tfCode.setMaxlength(EAN.CODE_MAX_LENGTH);

        GetPackingTypeListRequest packingTypeListRequest = new GetPackingTypeListRequest(this, REQ_PACKINGTYPE_LIST);
        GetEANTypeListRequest eanTypeListRequest = new GetEANTypeListRequest(this, REQ_EANTYPE_LIST);

        requestsToSent = new CountDownLatch(2);

        packingTypeListRequest.makeRequest();
        eanTypeListRequest.makeRequest();

        // Deferred, and the lambda reads the field when it runs, so a setDisable call made after
        // init but before the queued task runs still makes the dialog read-only.
        Platform.runLater(() -> setAllowEdition(!disable));
    }

    /**
     * Copies the current field values into the given EAN; used both to commit a save and, on a
     * copy, to test for unsaved changes.
     */
    public void setEanValues(EAN ean) {
        ean.setCode(tfCode.getText());
        ean.setPackingType(cbPackingType.getSelectionModel().getSelectedItem());
        ean.setEanType(cbEANType.getSelectionModel().getSelectedItem());
    }

    /**
     * Scans productEans for another EAN with the same code, skipping the entry whose id matches
     * the edited EAN so it is not flagged against itself; e.g. editing id 1 with code B while id 2
     * already has B shows an error and refocuses the field.
     */
    private boolean checkEans() {
        String code = tfCode.getText();
        for (EAN e : productEans) {
            if (e.getId().equals(ean.getId())) {
                continue;
            }
            if (e.getCode().equals(code)) {
                String msg = Translation.translate("error.notunique.ean.product.code");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfCode.requestFocus();
                return false;
            }
        }
        return true;
    }

    private boolean doPreSaveEan() {
        // Whitespace-only input counts as empty; checks stop at the first failure, which is
        // reported and its control focused.
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("ean.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }
        if (cbPackingType.getSelectionModel().getSelectedItem() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("ean.packingtype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbPackingType.requestFocus();
            return false;
        }
        if (cbEANType.getSelectionModel().getSelectedItem() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("ean.eantype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbEANType.requestFocus();
            return false;
        }

        if (!checkEans()) {
            return false;
        }

        // Values reach ean only after every check passes, so a rejected save leaves the edited
        // object unchanged.
        setEanValues(ean);

        return true;
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSaveEan()) {
            return;
        }

        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public boolean canBeClosed() {
        // Works on a copy so that asking the question never modifies ean itself.
        EAN e = new EAN(ean);
        setEanValues(e);
        if (e.equals(oldEan)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, e.getCode());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only an explicit YES allows closing; NO keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The key decides which combo box receives the rows, and they are added on the JavaFX
        // thread.
        if (reqKey.equals(REQ_PACKINGTYPE_LIST)) {
            List<PackingType> packingTypeList = (List<PackingType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < packingTypeList.size(); i++) {
                    cbPackingType.getItems().add(packingTypeList.get(i));
                }
            });
            logger.debug("Packing types loaded");
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_EANTYPE_LIST)) {
            List<EANType> eanTypeList = (List<EANType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < eanTypeList.size(); i++) {
                    cbEANType.getItems().add(eanTypeList.get(i));
                }
            });
            logger.debug("EAN types loaded");
            requestsToSent.countDown();
        }

        // Queued after the item-adding task of the same response, since runLater runs tasks in
        // order. It runs once per response, so the fields and the oldEan snapshot are set again
        // after the second list arrives. A null ean is replaced by a new one with a random UUID,
        // giving it an id for the duplicate check.
        Platform.runLater(() -> {
            if (ean != null) {
                tfCode.setText(ean.getCode());
                cbPackingType.getSelectionModel().select(ean.getPackingType());
                cbEANType.getSelectionModel().select(ean.getEanType());
            }
            else  {
                ean = new EAN();
                ean.setId(UUID.randomUUID());
            }
            oldEan = new EAN(ean);
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The exception message is tried as a JSON ServerResponse; if it fails to parse, the raw
        // message is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // Payload data is formatted into the translated message; if formatting throws,
                    // the translated text is shown without it.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }
        else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        }
        else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Read-only mode disables the inputs and hides OK, leaving only cancel.
     */
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        cbPackingType.setDisable(!allow);
        cbEANType.setDisable(!allow);
        bnOk.setVisible(allow);
    }
}
