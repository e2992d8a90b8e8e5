/*
 * A dialog for moving part or all of a stock item to a new batch, manufacture date and expiration
 * date. It records the move as a pair of corrections: one that reduces the current lot and one
 * that adds the moved amount under the new values. init fills the read-only "minus" side from the
 * EntityItem, sizes the spinners by unit type, and wires listeners so that the plus dates follow
 * each other by the product's storage period and the minus amount shows what remains after the
 * plus amount. handleOk checks the input and posts both corrections in one request. The dialog
 * stays open until responseDone closes it, or until responseError shows the server's message.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.CorrectionType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionsRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the edit-dialog controller for an EntityItem and as the network callback for its own
 * save request, so replies arrive back in this instance.
 */
public class CorrectionExpirationdateEditController implements EditDialogController<EntityItem>, NetworkCallback<Object> {

    /**
     * Key given to PostCorrectionsRequest and matched in responseDone, so only the reply to this
     * save closes the dialog.
     */
    private final static String REQ_CORRECTIONLIST_SAVE = "correction_list_save";
    @FXML
    private TextField tfProductName;

    @FXML
    private TextField tfProductArticuleNumber;

    @FXML
    private TextField tfProductUnit;

    @FXML
    private TextField tfQuality;

    @FXML
    private TextField tfSeries;

    /**
     * Controls ending in Minus show the item as it is now, and controls ending in Plus take the
     * new batch, amount and dates; a plus/minus pair describes one split.
     */
    @FXML
    private TextFieldLimited tfBatchMinus;

    /**
     * Each side has a double spinner and an integer spinner, and init makes exactly one of them
     * visible depending on the unit type.
     */
    @FXML
    private DoubleSpinner spQuantityMinus;

    @FXML
    private IntegerSpinner spIntQuantityMinus;

    @FXML
    private DatePicker dpExpirationDateMinus;

    @FXML
    private DatePicker dpManufactureDateMinus;

    @FXML
    private TextFieldLimited tfBatchPlus;

    @FXML
    private DoubleSpinner spQuantityPlus;

    @FXML
    private IntegerSpinner spIntQuantityPlus;

    @FXML
    private DatePicker dpExpirationDatePlus;

    @FXML
    private DatePicker dpManufactureDatePlus;

    @FXML
    public Button bnSave;

    private CountDownLatch requestsToSent;

    private AbstractEditDialog stage;

    private EntityItem entityItem;

    /**
     * Upper bounds that the plus-quantity listeners subtract from: maxWeight serves the double
     * spinners and maxQuantity the integer ones; only the one matching the unit type is assigned
     * in init.
     */
    private Double maxWeight;
    private Integer maxQuantity;

    /**
     * Batch text is the manufacture date written as two-digit day, two-digit month and four-digit
     * year with no separators, eight characters in all.
     */
    private DateTimeFormatter batchDateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");


    public Stage getStage() {
        return stage;
    }

    public EntityItem getEntityItem() {
        return entityItem;
    }

    /**
     * Listeners are registered before any values are set. Setting the minus controls afterwards
     * runs none of them, because only plus controls and plus spinners have listeners.
     */
    @Override
    public void init(EntityItem entityItem, AbstractEditDialog stage) {

        this.entityItem = entityItem;
        this.stage = stage;

        tfBatchPlus.setMaxlength(30);

        // Clearing the manufacture date also clears the batch. Setting it rewrites the batch from
        // the date, and if the product has a non-zero storage period, sets expiration to
        // manufacture plus that many days; for a 30-day period, expiration lands 30 days later.
        dpManufactureDatePlus.valueProperty().addListener((ov, oldValue, newValue) -> {
                    if (newValue == null) {
                        dpManufactureDatePlus.setPromptText("");
                        tfBatchPlus.setText("");
                    } else {

                        String batch = newValue.format(batchDateTimeFormatter);
                        tfBatchPlus.setText(batch);

                        if (entityItem.getProduct().getStoragePeriod() != null && entityItem.getProduct().getStoragePeriod().intValue() != 0) {
                            LocalDate date = newValue.plusDays(entityItem.getProduct().getStoragePeriod().intValue());
                            dpExpirationDatePlus.setValue(date);
                        }
                    }
                }
        );

        // The reverse of the manufacture listener: expiration minus the storage period gives the
        // manufacture date. That set runs the manufacture listener, which rewrites the batch and
        // sets expiration to the same date it already holds.
        dpExpirationDatePlus.valueProperty().addListener((ov, oldValue, newValue) -> {

            if (newValue == null) {
                dpExpirationDatePlus.setPromptText("");
            } else {
                if (entityItem.getProduct().getStoragePeriod() != null && entityItem.getProduct().getStoragePeriod().intValue() != 0) {
                    LocalDate date = newValue.minusDays(entityItem.getProduct().getStoragePeriod().intValue());
                    dpManufactureDatePlus.setValue(date);
                }
            }
        });

        // Keeps minus equal to the remaining amount: with maxWeight 12.5 and plus set to 4.0,
        // minus becomes 8.5; clearing plus restores minus to the full 12.5.
        spQuantityPlus.valueProperty().addListener((ov, oldValue, newValue) -> {
                    if (newValue == null) {
                        spQuantityMinus.getValueFactory().setValue(this.maxWeight);
                    } else {
                        spQuantityMinus.getValueFactory().setValue(this.maxWeight - newValue);
                    }
                }
        );

        // Integer counterpart: with maxQuantity 10 and plus 3, minus shows 7.
        spIntQuantityPlus.valueProperty().addListener((ov, oldValue, newValue) -> {
                    if (newValue == null) {
                        spIntQuantityMinus.getValueFactory().setValue(this.maxQuantity);
                    } else {
                        spIntQuantityMinus.getValueFactory().setValue(this.maxQuantity - newValue);
                    }
                }
        );

        stage.setMainTitleText(entityItem.getProduct().getProductName());

        tfProductName.setText(entityItem.getProduct().getProductName() != null ? entityItem.getProduct().getProductName() : "");
        tfProductArticuleNumber.setText(entityItem.getProduct() != null && entityItem.getProduct().getArticleNumber() != null ? entityItem.getProduct().getArticleNumber() : "");
        tfProductUnit.setText(entityItem.getProduct().getUnit() != null && entityItem.getProduct().getUnit().getUnitName() != null ? entityItem.getProduct().getUnit().getUnitName() : "");

        // Unit types 2 and 3 use the double spinners. Any other type, or a missing unit, uses the
        // integer spinners.
        if (entityItem.getProduct().getUnit() != null && (entityItem.getProduct().getUnit().getUnitType() == 2 || entityItem.getProduct().getUnit().getUnitType() == 3)) {

            // Weight or UnitQuantity
            spQuantityMinus.setVisible(true);
            spIntQuantityMinus.setVisible(false);
            spQuantityPlus.setVisible(true);
            spIntQuantityPlus.setVisible(false);

            // Weight
            if (entityItem.getProduct().getUnit().getUnitType() == 2) {
                // Minus starts at the full weight and both spinners are capped there, so plus
                // cannot exceed the existing weight and the listener's subtraction stays at or
                // above zero.
                this.maxWeight = entityItem.getWeight();
                spQuantityMinus.getValueFactory().setValue(this.maxWeight);
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryMinus = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityMinus.getValueFactory();
                valueFactoryMinus.setMax(this.maxWeight);

                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryPlus = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityPlus.getValueFactory();
                valueFactoryPlus.setMax(this.maxWeight);
            }

            // UnitQuantity
            if (entityItem.getProduct().getUnit().getUnitType() == 3) {
                // the plus spinner listener subtracts from this upper bound
                this.maxWeight = entityItem.getQuantity();
                spQuantityMinus.getValueFactory().setValue(entityItem.getQuantity());
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryMinus = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityMinus.getValueFactory();
                valueFactoryMinus.setMax(entityItem.getQuantity());

                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactoryPlus = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityPlus.getValueFactory();
                valueFactoryPlus.setMax(entityItem.getQuantity());
            }
        } else {
            // Quantity

            this.maxQuantity = entityItem.getQuantity().intValue();
            spIntQuantityMinus.getValueFactory().setValue(this.maxQuantity);

            spQuantityMinus.setVisible(false);
            spIntQuantityMinus.setVisible(true);
            spQuantityPlus.setVisible(false);
            spIntQuantityPlus.setVisible(true);

            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryMinus = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantityMinus.getValueFactory();
            valueFactoryMinus.setMax(this.maxQuantity);

            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryPlus = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantityPlus.getValueFactory();
            valueFactoryPlus.setMax(this.maxQuantity);
        }

        // Minus fields only display the current lot; they feed the unchanged check in
        // doPreSaveCorrection and are not read by createCorrections, which takes these values from
        // the item itself.
        tfBatchMinus.setText(entityItem.getBatch() != null ? entityItem.getBatch() : "");
        dpExpirationDateMinus.setValue(entityItem.getExpirationDate());
        dpManufactureDateMinus.setValue(entityItem.getManufactureDate());
        tfQuality.setText(entityItem.getQuality() != null ? entityItem.getQuality().toString() : "");
        tfSeries.setText(entityItem.getSeries() != null ? entityItem.getSeries().toString() : "");

        // For products without expiration-date control, the new batch and dates cannot be edited,
        // but the quantity split still can.
        if (!entityItem.getProduct().isControlOfExpirationDates()) {
            tfBatchPlus.setDisable(true);
            dpExpirationDatePlus.setDisable(true);
            dpManufactureDatePlus.setDisable(true);
        }

    }


    /**
     * On a failed check the dialog stays open with the error already shown; on success only the
     * request has been sent, and no result is set yet.
     */
    @Override
    public void handleOk(ActionEvent actionEvent) {

        if (!doPreSaveCorrection()) {
            return;
        }

        // The dialog stays open until the reply arrives. responseDone closes it on success.
    }

    /**
     * The CANCEL result is set only after canBeClosed agrees, so a declined confirmation leaves
     * the dialog and its input unchanged.
     */
    @Override
    public void handleCancel(ActionEvent actionEvent) {

        if (canBeClosed()) {
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    /**
     * Counts as unsaved only when a plus batch or plus date was entered; a changed quantity alone
     * closes without asking.
     */
    @Override
    public boolean canBeClosed() {

        if (StringUtils.isBlank(tfBatchPlus.getText())
                && dpExpirationDatePlus.getValue() == null
                && dpManufactureDatePlus.getValue() == null) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        // The translated confirmation text takes the product name as its format argument.
        String msg = String.format(fmt, this.entityItem.getProduct().getProductName());
        AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Any answer other than YES keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both corrections share one timestamp and employee and get fresh random ids. Minus copies the
     * item's current batch and dates, with the current amount as start and the minus spinner as
     * finish. Plus carries the new batch and dates, with no start and the plus spinner as finish.
     * For weight 12.5 split as 4.0, minus goes 12.5 to 8.5 and plus is null to 4.0.
     */
    private void createCorrections() {

        LocalDateTime correctionTime = LocalDateTime.now();
        Employee currEmployee = Session.getInstance().getEmployee();

        Correction correctionMinus = new Correction();
        correctionMinus.setId(UUID.randomUUID());
        correctionMinus.setType(CorrectionType.EXPIRATIONDATEMINUS);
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

        // Same unit-type branching as init, so the value is read from whichever spinner was made
        // visible there.
        if (entityItem.getProduct().getUnit() != null && (entityItem.getProduct().getUnit().getUnitType() == 2
                || entityItem.getProduct().getUnit().getUnitType() == 3)) {

            // Weight
            if (entityItem.getProduct().getUnit().getUnitType() == 2) {

                // Weight units record start and finish weight; unit-quantity units record
                // quantities instead, both from the double spinner.
                correctionMinus.setStartWeight(this.entityItem.getWeight());
                correctionMinus.setFinishWeight(spQuantityMinus.getValue());
            }

            // UnitQuantity
            if (entityItem.getProduct().getUnit().getUnitType() == 3) {
                correctionMinus.setStartQuantity(this.entityItem.getQuantity());
                correctionMinus.setFinishQuantity(spQuantityMinus.getValue());
            }
        } else {
            // Quantity
            correctionMinus.setStartQuantity(this.entityItem.getQuantity());
            // The integer spinner value is widened to double to fit the quantity field.
            correctionMinus.setFinishQuantity((double) spIntQuantityMinus.getValue());
        }

        Correction correctionPlus = new Correction();
        correctionPlus.setId(UUID.randomUUID());
        correctionPlus.setType(CorrectionType.EXPIRATIONDATEPLUS);
        correctionPlus.setCorrectionDate(correctionTime);
        correctionPlus.setCreatedEmployee(currEmployee);
        correctionPlus.setPlace(this.entityItem.getPlace());
        correctionPlus.setEntity(this.entityItem.getEntity());
        correctionPlus.setProduct(this.entityItem.getProduct());
        correctionPlus.setSeries(this.entityItem.getSeries());
        correctionPlus.setQuality(this.entityItem.getQuality());
        correctionPlus.setBatch(tfBatchPlus.getText());
        correctionPlus.setManufactureDate(dpManufactureDatePlus.getValue());
        correctionPlus.setExpirationDate(dpExpirationDatePlus.getValue());

        if (entityItem.getProduct().getUnit() != null && (entityItem.getProduct().getUnit().getUnitType() == 2
                || entityItem.getProduct().getUnit().getUnitType() == 3)) {

            // Weight
            if (entityItem.getProduct().getUnit().getUnitType() == 2) {

                // A null start marks the plus record as an addition with no prior amount.
                correctionPlus.setStartWeight(null);
                correctionPlus.setFinishWeight(spQuantityPlus.getValue());
            }

            // UnitQuantity
            if (entityItem.getProduct().getUnit().getUnitType() == 3) {
                correctionPlus.setStartQuantity(null);
                correctionPlus.setFinishQuantity(spQuantityPlus.getValue());
            }
        } else {
            // Quantity

            correctionPlus.setStartQuantity(null);
            correctionPlus.setFinishQuantity((double) spIntQuantityPlus.getValue());
        }

        // The list holds minus first, then plus.
        List<Correction> corrections = new ArrayList<>();
        corrections.add(correctionMinus);
        corrections.add(correctionPlus);

        // The outcome is delivered to responseDone or responseError with the
        // REQ_CORRECTIONLIST_SAVE key.
        PostCorrectionsRequest req = new PostCorrectionsRequest(corrections, this, REQ_CORRECTIONLIST_SAVE);
        req.makeRequest();
    }

    /**
     * Checks in this order: plus quantity present and non-zero, expiration and manufacture dates
     * either both set or both empty, and at least one of batch or dates changed. Each failure
     * shows an error, focuses the offending control where there is one, and returns false before
     * anything is sent.
     */
    private boolean doPreSaveCorrection() {

        if (this.entityItem.getProduct().getUnit() != null && (this.entityItem.getProduct().getUnit().getUnitType() == 2
                || this.entityItem.getProduct().getUnit().getUnitType() == 3)) {

            // The spinner checked is chosen by the same unit-type test as in init; zero is
            // rejected because it would move nothing.
            if (spQuantityPlus.getValue() == null || spQuantityPlus.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("correction.quantity"));
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantityPlus.requestFocus();
                return false;
            }
        } else {

            if (spIntQuantityPlus.getValue() == null || spIntQuantityPlus.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("correction.quantity"));
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantityPlus.requestFocus();
                return false;
            }
        }


        // Dates must come as a pair; this branch and the next reject the two half-filled cases.
        if (dpExpirationDatePlus.getValue() != null && dpManufactureDatePlus.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("correction.manufacturedate"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dpManufactureDatePlus.requestFocus();
            return false;
        }

        if (dpExpirationDatePlus.getValue() == null && dpManufactureDatePlus.getValue() != null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("correction.expirationdate"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dpExpirationDatePlus.requestFocus();
            return false;
        }

        // Все поля равны - коректировкк не вносим
        if ((StringUtils.isBlank(tfBatchMinus.getText()) && StringUtils.isBlank(tfBatchPlus.getText()) || tfBatchMinus.getText().equals(tfBatchPlus.getText()))
                && Objects.equals(dpExpirationDateMinus.getValue(), dpExpirationDatePlus.getValue())
                && Objects.equals(dpManufactureDateMinus.getValue(), dpManufactureDatePlus.getValue())) {
            // Reached when the batches match, meaning both are blank or the texts are identical,
            // and both date pairs are equal by Objects.equals, where two nulls count as equal.
            // Such a split would only move quantity between identical lots.
            String msg = Translation.translate("error.correction.expirationdates.unchanged");
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // Only reached once every check has passed; this is the only call that posts corrections.
        createCorrections();

        return true;
    }

    /**
     * The result is set on the calling thread, while the update message and the close run on the
     * JavaFX thread through runLater. Replies with any other key are ignored.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (reqKey.equals(REQ_CORRECTIONLIST_SAVE)) {
            this.stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                // Sends "product" through the session's update endpoint before the dialog closes.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");
                this.stage.close();
            });
        }
    }

    /**
     * Turns the failure into a message and shows it on the JavaFX thread; the dialog stays open so
     * the user can retry or cancel.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {

        ObjectMapper om = new ObjectMapper();
        // A body that cannot be parsed as ServerResponse JSON is swallowed here, leaving resp null
        // and falling through to the plain exception text.
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                // The translated text is used as a format with the response data. If formatting
                // throws, the unformatted translation is shown instead.
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }


        // Copied into an effectively final local so the runLater lambda can capture it.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }
}
