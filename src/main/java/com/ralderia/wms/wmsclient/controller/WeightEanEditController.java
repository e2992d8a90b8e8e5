/*
 * Controller for the dialog that edits one weight EAN. init starts two server requests for the
 * packing type and EAN type lists, and responseDone adds each list to its combo box on the JavaFX
 * thread. Once both lists have arrived, the form is loaded from the given EAN, or a new EAN with a
 * random id is made, and a copy is kept as the unchanged state. OK validates the fields, checks
 * that prefix and code are unique among the product's other EANs, writes the form into the EAN and
 * closes with OK. Cancel closes only when nothing changed or the user confirms, and server errors
 * are shown as translated alerts.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.EANType;
import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.WeightEAN;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetEANTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingTypeListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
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

/**
 * Edit dialog for one weight EAN template of a product: prefix, item code, number of control
 * digits, packing type and EAN type.
 */
public class WeightEanEditController implements EditDialogController<WeightEAN>, NetworkCallback<Object> {
    /**
     * Request keys passed to each request and returned as reqKey, so responseDone and
     * responseError can tell the two list responses apart.
     */
    private static final String REQ_PACKINGTYPE_LIST     = "packingtype_list";
    private static final String REQ_EANTYPE_LIST         = "eantype_list";

    private static final Logger logger = LoggerFactory.getLogger(WeightEanEditController.class);

    @FXML
    private TextFieldLimited tfPrefixCode;
    @FXML
    private TextFieldLimited tfCode;
    @FXML
    private IntegerSpinner spLengthControlCode;
    @FXML
    private ComboBox<PackingType> cbPackingType;
    @FXML
    private ComboBox<EANType> cbEANType;

    @FXML
    private Button bnOk;

    /**
     * The EAN being edited; null until the lists load when the dialog is opened for a new one,
     * then replaced by a fresh EAN with a random id. Only doPreSaveEan writes the form into it,
     * after every check passes.
     */
    private WeightEAN ean;
    /**
     * Copy of ean taken once the form is filled; canBeClosed compares the current form against it,
     * and its being non-null marks the form as already filled.
     */
    private WeightEAN oldEan;
    /**
     * The product's EANs, used by checkEans for uniqueness; setProductEANs has to be called before
     * OK is pressed.
     */
    private List<WeightEAN> productEans;
    /**
     * When true, the inputs are disabled and OK is hidden, making the dialog view-only.
     */
    private boolean disable;

    private AbstractEditDialog stage;
    /**
     * Counts the list responses still awaited, starting at 2; the form is filled only after it
     * reaches zero.
     */
    private CountDownLatch requestsToSent;

    public WeightEAN getEan() {
        return ean;
    }
    public Stage getStage() {
        return stage;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setProductEANs(List<WeightEAN> productEans) {
        this.productEans = productEans;
    }

    @Override
    public void init(WeightEAN ean, AbstractEditDialog stage) {
        this.ean = ean;
        this.stage = stage;
        tfPrefixCode.setMaxlength(WeightEAN.PREFIX_CODE_MAX_LENGTH);
        tfCode.setMaxlength(WeightEAN.CODE_MAX_LENGTH);

        GetPackingTypeListRequest packingTypeListRequest = new GetPackingTypeListRequest(this, REQ_PACKINGTYPE_LIST);
        GetEANTypeListRequest eanTypeListRequest = new GetEANTypeListRequest(this, REQ_EANTYPE_LIST);

        requestsToSent = new CountDownLatch(2);

        packingTypeListRequest.makeRequest();
        eanTypeListRequest.makeRequest();

        // Queued rather than run now, so a setDisable call is still seen if it is made before the
        // queued task runs.
        Platform.runLater(() -> setAllowEdition(!disable));
    }

    /**
     * canBeClosed passes a copy here so the edited EAN stays untouched, while doPreSaveEan passes
     * ean itself.
     */
    public void setEanValues(WeightEAN ean) {
        ean.setPrefixCode(tfPrefixCode.getText());
        ean.setCode(tfCode.getText());
        ean.setLengthControlCode(spLengthControlCode.getValue());
        ean.setPackingType(cbPackingType.getSelectionModel().getSelectedItem());
        ean.setEanType(cbEANType.getSelectionModel().getSelectedItem());
    }

    /**
     * Returns false at the first other EAN with the same prefix and code, after telling the user.
     * Entries with ean's own id are skipped so the EAN does not clash with its saved self. The
     * match is exact: prefix 22 with code 0451 clashes with another 22/0451, but not with 22/0452.
     */
    private boolean checkEans() {
        String prefixCode = tfPrefixCode.getText();
        String code = tfCode.getText();
        for (WeightEAN e : productEans) {
            if (e.getId().equals(ean.getId())) {
                continue;
            }
            if (prefixCode.equals(e.getPrefixCode()) && code.equals(e.getCode())) {
                String msg = Translation.translate("error.notunique.ean.product.code");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfCode.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, which shows an alert and focuses that
     * control; blank means null or whitespace only.
     */
    private boolean doPreSaveEan() {
        if (tfPrefixCode.getText() == null || tfPrefixCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("weightean.prefixcode"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfPrefixCode.requestFocus();
            return false;
        }
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("weightean.code"));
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

    /**
     * Builds a copy of ean with the form values applied and compares it with the snapshot; on a
     * difference the user is asked, and only YES allows closing. A null ean means both lists have
     * not yet arrived for a new EAN, so no edits exist.
     */
    @Override
    public boolean canBeClosed() {
        if (ean == null) return true;
        WeightEAN e = new WeightEAN(ean);
        setEanValues(e);
        if (e.equals(oldEan)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, e.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Each list is cast from the untyped result and added on the JavaFX thread, since the controls
     * are changed through Platform.runLater here.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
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
            logger.debug("WeightEAN types loaded");
            requestsToSent.countDown();
        }

        // Every response queues this fill step after its own list task, so the items are already
        // in the combo boxes when the selection is made. Only a task that sees the count at zero
        // and no snapshot fills the form. When both responses arrive before either task runs, the
        // second task finds oldEan set and returns.
        Platform.runLater(() -> {
            if (requestsToSent.getCount() != 0 || oldEan != null) {
                return;
            }
            if (ean != null) {
                tfPrefixCode.setText(ean.getPrefixCode());
                tfCode.setText(ean.getCode());
                spLengthControlCode.getValueFactory().setValue(ean.getLengthControlCode());
                cbPackingType.getSelectionModel().select(ean.getPackingType());
                cbEANType.getSelectionModel().select(ean.getEanType());
            }
            else  {
                ean = new WeightEAN();
                ean.setId(UUID.randomUUID());
            }
            oldEan = new WeightEAN(ean);
        });
    }

    /**
     * The error message is parsed as a JSON ServerResponse. If that fails, the alert shows the
     * exception's localized or plain message, or the unknown-error text when both are null. Errors
     * do not count down the latch, so after a failed list request the form is not filled.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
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
                // If the translated template does not fit the data, formatting throws and the
                // unformatted translation is used instead.
                try {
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
     * Cancel stays usable either way, so a view-only dialog can still be closed.
     */
    public void setAllowEdition(boolean allow) {
        tfPrefixCode.setDisable(!allow);
        tfCode.setDisable(!allow);
        spLengthControlCode.setDisable(!allow);
        cbPackingType.setDisable(!allow);
        cbEANType.setDisable(!allow);
        bnOk.setVisible(allow);
    }
}
