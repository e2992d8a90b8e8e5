/*
 * Lets a user move part or all of one stock item to a different quality, recorded as a pair of
 * corrections sent to the server. init fills the read-only fields from the item, chooses
 * fractional or integer spinners by unit type, and starts loading the quality list into the combo
 * box. While the user edits, the minus spinner is kept equal to the stored amount less the plus
 * spinner value. On OK, doPreSaveCorrection validates the input and calls createCorrections, which
 * posts both corrections. Both network requests report back through responseDone or responseError,
 * which tell them apart by request key.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.CorrectionType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetQualitiesListRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionsRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the dialog's controller and as the callback for its two network requests, so
 * every answer for either request arrives in responseDone or responseError.
 */
public class CorrectionQualityEditController implements EditDialogController<EntityItem>, NetworkCallback<Object> {

    private final Logger logger = LoggerFactory.getLogger(CorrectionQualityEditController.class);
    /**
     * Request keys handed to each request and compared in responseDone to route its result; the
     * two values must stay distinct.
     */
    private final static String REQ_QUALITY_LIST = "quality_list";
    private final static String REQ_CORRECTIONLIST_SAVE = "correction_list_save";

    @FXML
    private TextField tfProductName;

    @FXML
    private TextField tfProductArticuleNumber;

    @FXML
    private TextField tfProductUnit;

    @FXML
    private TextField tfQualityMinus;

    @FXML
    private ComboBox<Quality> cbQualityPlus;

    @FXML
    private TextField tfSeries;

    @FXML
    private TextFieldLimited tfBatch;

    @FXML
    private DoubleSpinner spQuantityMinus;

    @FXML
    private IntegerSpinner spIntQuantityMinus;

    @FXML
    private DatePicker dpExpirationDate;

    @FXML
    private DatePicker dpManufactureDate;

    @FXML
    private DoubleSpinner spQuantityPlus;

    @FXML
    private IntegerSpinner spIntQuantityPlus;

    @FXML
    public Button bnSave;

    /**
     * Set to a count of one when the quality list request is sent, and counted down on the JavaFX
     * thread once the list has been added to the combo box.
     */
    private CountDownLatch requestsToSent;

    private AbstractEditDialog stage;
    private EntityItem entityItem;

    /**
     * Upper bound for the fractional spinners: the item's weight for unit type 2 and its quantity
     * for unit type 3. It is left unset for other unit types.
     */
    private Double maxWeight;
    /**
     * Upper bound for the integer spinners, set only for unit types other than 2 and 3.
     */
    private Integer maxQuantity;

    private DateTimeFormatter batchDateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");


    public Stage getStage() {
        return stage;
    }

    public EntityItem getEntityItem() {
        return entityItem;
    }

    /**
     * Listeners are registered before any spinner value is set, so the minus spinner follows the
     * plus spinner for every later change. The quality request is started before the fields are
     * filled, and its result arrives later in responseDone.
     */
    @Override
    public void init(EntityItem entityItem, AbstractEditDialog stage) {

        this.entityItem = entityItem;
        this.stage = stage;

        tfBatch.setMaxlength(EntityItem.BATCH_MAX_LENGTH);

        // Keeps the minus spinner at the amount left under the old quality. With maxWeight 10.5
        // and a plus value of 4.0, the minus spinner shows 6.5; clearing the plus value restores
        // the full 10.5.
        spQuantityPlus.valueProperty().addListener((ov, oldValue, newValue) -> {
            if (newValue == null) {
                spQuantityMinus.getValueFactory().setValue(maxWeight);
            } else {
                spQuantityMinus.getValueFactory().setValue(maxWeight - newValue);
            }
        });

        // Integer counterpart of the listener above: with maxQuantity 12 and a plus value of 5,
        // the minus spinner shows 7.
        spIntQuantityPlus.valueProperty().addListener((ov, oldValue, newValue) -> {
            if (newValue == null) {
                spIntQuantityMinus.getValueFactory().setValue(maxQuantity);
            } else {
                spIntQuantityMinus.getValueFactory().setValue(maxQuantity - newValue);
            }
        });

        //Загружаем Качество
        GetQualitiesListRequest qreq = new GetQualitiesListRequest(this, REQ_QUALITY_LIST);
        this.requestsToSent = new CountDownLatch(1);

        qreq.makeRequest();


        stage.setMainTitleText(entityItem.getProduct().getProductName());
        tfProductName.setText(entityItem.getProduct().getProductName() != null ?
                entityItem.getProduct().getProductName() : "");
        tfProductArticuleNumber.setText(entityItem.getProduct() != null && entityItem.getProduct().getArticleNumber() != null ?
                entityItem.getProduct().getArticleNumber() : "");
        tfProductUnit.setText(entityItem.getProduct().getUnit() != null && entityItem.getProduct().getUnit().getUnitName() != null ?
                entityItem.getProduct().getUnit().getUnitName() : "");

        // Unit types 2 (by weight) and 3 use fractional spinners, all others integer ones
        if ((entityItem.getProduct().getUnit() != null) && ((entityItem.getProduct().getUnit().getUnitType() == 2)
                || (entityItem.getProduct().getUnit().getUnitType() == 3))) {
            spQuantityMinus.setVisible(true);
            spIntQuantityMinus.setVisible(false);

            spQuantityPlus.setVisible(true);
            spIntQuantityPlus.setVisible(false);

            // For weighed items both spinner maxima come from the weight, so the amount moved
            // cannot exceed what is stored.
            if (entityItem.getProduct().getUnit().getUnitType() == 2) {
                maxWeight = entityItem.getWeight();

                spQuantityMinus.getValueFactory().setValue(maxWeight);

                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryMinus
                        = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityMinus.getValueFactory();
                valueFactoryMinus.setMax(maxWeight);

                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryPlus
                        = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityPlus.getValueFactory();
                valueFactoryPlus.setMax(maxWeight);

            } else {
                // Unit type 3 also uses the fractional spinners but bounds them by quantity, and
                // stores that quantity in maxWeight so the plus listener subtracts from it.
                maxWeight = entityItem.getQuantity();

                spQuantityMinus.getValueFactory().setValue(entityItem.getQuantity());

                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryMinus
                        = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityMinus.getValueFactory();
                valueFactoryMinus.setMax(entityItem.getQuantity());

                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryPlus
                        = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityPlus.getValueFactory();
                valueFactoryPlus.setMax(entityItem.getQuantity());
            }

        } else {
            // intValue truncates toward zero, so a stored quantity of 7.9 gives the integer
            // spinners a maximum of 7.
            maxQuantity = entityItem.getQuantity().intValue();

            spIntQuantityMinus.getValueFactory().setValue(maxQuantity);

            spQuantityMinus.setVisible(false);
            spIntQuantityMinus.setVisible(true);

            spQuantityPlus.setVisible(false);
            spIntQuantityPlus.setVisible(true);

            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryMinus
                    = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantityMinus.getValueFactory();
            valueFactoryMinus.setMax(maxQuantity);

            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryPlus
                    = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantityPlus.getValueFactory();
            valueFactoryPlus.setMax(maxQuantity);
        }

        tfBatch.setText(entityItem.getBatch() != null ? entityItem.getBatch() : "");

        dpExpirationDate.setValue(entityItem.getExpirationDate());
        dpManufactureDate.setValue(entityItem.getManufactureDate());

        // The current quality is shown only as text. The new one is picked from cbQualityPlus,
        // whose items arrive asynchronously.
        tfQualityMinus.setText(entityItem.getQuality() != null ? entityItem.getQuality().toString() : "");
        tfSeries.setText(entityItem.getSeries() != null ? entityItem.getSeries().toString() : "");
    }

    /**
     * Validation and sending both happen in doPreSaveCorrection. The dialog closes with OK as soon
     * as the save request has been started, without waiting for the server's answer.
     */
    @Override
    public void handleOk(ActionEvent actionEvent) {

        if (!doPreSaveCorrection()) return;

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
     * Asks for confirmation only once a new quality has been chosen; with nothing chosen the
     * dialog closes at once. Returns true only when the user answers YES.
     */
    @Override
    public boolean canBeClosed() {
        if (cbQualityPlus.getValue() != null) {
            String fmt = Translation.translate("confirm.closeunsaved");
            String msg = String.format(fmt, entityItem.getProduct().getProductName());

            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();

            if (alert.getResult().equals(ButtonType.YES)) return true;

            else return false;
        }

        return true;
    }

    /**
     * Builds two corrections that share one timestamp and employee. QUALITYMINUS takes the item's
     * stock under its current quality from the full amount down to the minus spinner value.
     * QUALITYPLUS records the plus spinner value appearing under the chosen quality. All other
     * attributes are copied from the item, so both corrections point at the same stock line.
     */
    private void createCorrections() {
        LocalDateTime correctionTime = LocalDateTime.now();
        Employee currEmployee = Session.getInstance().getEmployee();

        Correction correctionMinus = new Correction();
        correctionMinus.setId(UUID.randomUUID());
        correctionMinus.setType(CorrectionType.QUALITYMINUS);
        correctionMinus.setCorrectionDate(correctionTime);
        correctionMinus.setCreatedEmployee(currEmployee);
        correctionMinus.setPlace(this.entityItem.getPlace());
        correctionMinus.setEntity(this.entityItem.getEntity());
        correctionMinus.setProduct(this.entityItem.getProduct());
        correctionMinus.setSeries(this.entityItem.getSeries());
        correctionMinus.setQuality(this.entityItem.getQuality());
        correctionMinus.setBatch(this.entityItem.getBatch());
        correctionMinus.setManufactureDate(this.entityItem.getManufactureDate());
        correctionMinus.setExpirationDate(this.entityItem.getExpirationDate());

        // Uses the same unit-type split as init: weight fields for type 2, quantity fields
        // otherwise. For example, weight 10.5 with 4.0 moved gives start 10.5 and finish 6.5.
        if ((this.entityItem.getProduct().getUnit() != null) && ((this.entityItem.getProduct().getUnit().getUnitType() == 2)
                || (this.entityItem.getProduct().getUnit().getUnitType() == 3))) {

            if (this.entityItem.getProduct().getUnit().getUnitType() == 2) {
                correctionMinus.setStartWeight(this.entityItem.getWeight());
                correctionMinus.setFinishWeight(spQuantityMinus.getValue());
            } else {
                correctionMinus.setStartQuantity(this.entityItem.getQuantity());
                correctionMinus.setFinishQuantity(spQuantityMinus.getValue());
            }
        } else {
            correctionMinus.setStartQuantity(this.entityItem.getQuantity());
            // The integer spinner value is widened to double because the correction's quantity
            // setter is given a double here.
            correctionMinus.setFinishQuantity((double) spIntQuantityMinus.getValue());
        }


        Correction correctionPlus = new Correction();
        correctionPlus.setId(UUID.randomUUID());
        correctionPlus.setType(CorrectionType.QUALITYPLUS);
        correctionPlus.setCorrectionDate(correctionTime);
        correctionPlus.setCreatedEmployee(currEmployee);
        correctionPlus.setPlace(this.entityItem.getPlace());
        correctionPlus.setEntity(this.entityItem.getEntity());
        correctionPlus.setProduct(this.entityItem.getProduct());
        correctionPlus.setSeries(this.entityItem.getSeries());
        correctionPlus.setQuality(cbQualityPlus.getValue());        //Тут качество - новое
        correctionPlus.setBatch(this.entityItem.getBatch());
        correctionPlus.setManufactureDate(this.entityItem.getManufactureDate());
        correctionPlus.setExpirationDate(this.entityItem.getExpirationDate());

        if ((this.entityItem.getProduct().getUnit() != null) && ((this.entityItem.getProduct().getUnit().getUnitType() == 2)
                || (this.entityItem.getProduct().getUnit().getUnitType() == 3))) {

            if (this.entityItem.getProduct().getUnit().getUnitType() == 2) {
                // The start value is null because this side describes stock that newly appears
                // under the new quality.
                correctionPlus.setStartWeight(null);
                correctionPlus.setFinishWeight(spQuantityPlus.getValue());
            } else {
                correctionPlus.setStartQuantity(null);
                correctionPlus.setFinishQuantity(spQuantityPlus.getValue());
            }
        } else {
            correctionPlus.setStartQuantity(null);
            correctionPlus.setFinishQuantity((double) spIntQuantityPlus.getValue());
        }

        // The list holds the minus correction first, then the plus one.
        List<Correction> corrections = new ArrayList<>();
        corrections.add(correctionMinus);
        corrections.add(correctionPlus);

        // The server's answer returns to this controller under the save key.
        PostCorrectionsRequest req = new PostCorrectionsRequest(corrections, this, REQ_CORRECTIONLIST_SAVE);
        req.makeRequest();
    }

    /**
     * Returns false and leaves the dialog open when a check fails, after showing an error and in
     * the quantity cases focusing the offending control. Returns true only after createCorrections
     * has started the save request.
     */
    private boolean doPreSaveCorrection() {
        if ((this.entityItem.getProduct().getUnit() != null) && ((this.entityItem.getProduct().getUnit().getUnitType() == 2)
                || (this.entityItem.getProduct().getUnit().getUnitType() == 3))) {

            // An empty or zero amount is rejected; the spinner maxima already keep the amount from
            // exceeding the stored one.
            if (spQuantityPlus.getValue() == null || spQuantityPlus.getValue() == 0) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("correction.quantity"));

                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();

                spQuantityPlus.requestFocus();
                return false;
            }
        } else {
            if (spIntQuantityPlus.getValue() == null || spIntQuantityPlus.getValue() == 0) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("correction.quantity"));

                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();

                spIntQuantityPlus.requestFocus();
                return false;
            }
        }

        // A new quality is required when the item has none. The next branch rejects choosing the
        // quality the item already has, comparing the two only by id.
        if (this.entityItem.getQuality() == null && cbQualityPlus.getValue() == null) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("correction.quality"));

            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();

            cbQualityPlus.requestFocus();
            return false;
        } else if ((this.entityItem.getQuality() == null && cbQualityPlus.getValue() == null) ||
                (this.entityItem.getQuality() != null && cbQualityPlus.getValue() != null &&
                        this.entityItem.getQuality().getId().equals(cbQualityPlus.getValue().getId()))) {
            String msg = Translation.translate("error.correction.quality.unchanged");

            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();

            return false;
        } else {
            createCorrections();
        }

        return true;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void responseDone(Object resultInstance, String reqKey) {
        // The qualities are added on the JavaFX application thread through runLater, because combo
        // box contents are UI state.
        if (reqKey.equals(REQ_QUALITY_LIST)) {
            List<Quality> qualityList = (List<Quality>) resultInstance;

            Platform.runLater(() -> {
                for (int i = 0; i < qualityList.size(); i++) {
                    cbQualityPlus.getItems().add(qualityList.get(i));
                }

                logger.debug("Qualities loaded");
                this.requestsToSent.countDown();
            });

        }
        // The OK result is set right away, while the update message and closing the stage are
        // posted to the JavaFX thread.
        if (reqKey.equals(REQ_CORRECTIONLIST_SAVE)) {
            stage.setResult(ButtonType.OK);

            Platform.runLater(() -> {
                // Sends the text "product" through the session's update endpoint after a
                // successful save.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        String msg;

        // The error message may hold a JSON server response; otherwise it is shown as is
        try {
            if (error.getMessage() != null) {
                // A message that is not valid JSON leaves resp null, so the raw exception text is
                // shown instead.
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
        }

        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }

            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        // Copied into an effectively final local so the lambda can capture it; the alert is shown
        // on the JavaFX thread.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }
}
