/*
 * Backs a JavaFX dialog that edits one packing of a product: dimensions, gross and net weight,
 * volume, quantities, packing type, tare type, unit and a max-pack flag. init sends three
 * asynchronous lookup requests. responseDone fills the combo boxes, and once all three lists have
 * arrived it copies the packing (or a newly built default one) into the widgets and snapshots it
 * for change detection. The caller must set the product's packing list, unit and disable flag
 * before init. OK validates the fields, checks that the packing type is unique within the product
 * and writes the widget values back into the same Packing object that getPacking returns; nothing
 * is sent to the server here.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.Packing;
import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetMeterUnitListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackingEditController implements EditDialogController<Packing>, NetworkCallback<Object> {

    /**
     * Request keys passed to each request and handed back to responseDone and responseError, where
     * they tell the replies apart.
     */
    private static final String REQ_PACKINGTYPE_LIST = "packingtype_list";
    private static final String REQ_TARETYPE_LIST = "taretype_list";
    private static final String REQ_UNIT_LIST = "unit_list";
    private static final String REQ_PACKING_WEIGHT = "packing_weight";

    private final Logger logger = LoggerFactory.getLogger(PackingEditController.class);

    @FXML
    private IntegerSpinner ipWidth;

    @FXML
    private IntegerSpinner ipLength;

    @FXML
    private IntegerSpinner ipHeight;

    @FXML
    private DoubleSpinner ipWeight;

    @FXML
    private DoubleSpinner ipNetWeight;

    @FXML
    private DoubleSpinner ipVolume;

    @FXML
    private DoubleSpinner spQuantity;

    @FXML
    private DoubleSpinner spQuantityPrevLevel;

    @FXML
    private CheckBox cbMaxpack;

    @FXML
    private ComboBox<PackingType> cbPackingType;

    @FXML
    private ComboBox<TareType> cbTareType;

    @FXML
    private ComboBox<Unit> cbUnit;

    @FXML
    private Button bnOk;

    /**
     * The object being edited. It is null until responseDone builds a default one, and it is
     * changed in place when OK passes validation.
     */
    private Packing packing;
    /**
     * Snapshot taken right after the widgets are filled; canBeClosed compares against it to detect
     * unsaved edits.
     */
    private Packing oldPacking;
    private AbstractEditDialog stage;

    /**
     * Counts down once per lookup-list reply. It starts at 3 in init, and the widget fill runs
     * only when it reaches zero.
     */
    private CountDownLatch requestsToSent;

    /**
     * Every packing of the same product, including the one being edited. init reads it for the
     * weight ratio and checkPackings reads it for uniqueness, so it must be set before init.
     */
    private List<Packing> productPackingsList;

    /**
     * Unit given to a newly created packing when init received null.
     */
    private Unit unit;

    /**
     * When true the dialog opens read-only; it is read only when the deferred call at the end of
     * init runs.
     */
    private boolean disable;

    /**
     * Gross and net weight of one quantity unit, taken from the product's type-1 packing. They
     * stay null when there is none, which keeps calculateWeight from doing anything.
     */
    private Double weightPerQuantity;
    private Double netWeightPerQuantity;

    public Stage getStage() {
        return this.stage;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setProductPackingsList(List<Packing> productPackingsList) {
        this.productPackingsList = productPackingsList;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public void init(Packing packing, AbstractEditDialog stage) {
        this.packing = packing;
        this.stage = stage;

        // Volume is shown with six decimal places, so 0.0125 reads as 0.012500.
        ipVolume.setDecimalFormat(new DecimalFormat("###0.000000"));
        ipVolume.setPrecisionPositions(6.0);

        //Вес на единицу количества берётся из упаковки с номером типа 1
        for (Packing productPacking : productPackingsList) {
            // If several packings have type number 1, the last one in the list wins. Example:
            // weight 12.0 and quantity 24 give 0.5 per unit.
            if (productPacking.getPackingType().getNumber() == 1) {
                weightPerQuantity = productPacking.getWeight() / productPacking.getQuantity();
                netWeightPerQuantity = productPacking.getNetWeight() / productPacking.getQuantity();
            }
        }

        // Any change of quantity re-derives both weights, so with a ratio of 0.5 a quantity of 10
        // sets gross weight to 5.0.
        spQuantity.valueProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                calculateWeight();
            }
        });

        GetPackingTypeListRequest packingTypeListRequest = new GetPackingTypeListRequest(this, REQ_PACKINGTYPE_LIST);
        GetTareTypeListRequest tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARETYPE_LIST);
        GetMeterUnitListRequest unitListRequest = new GetMeterUnitListRequest(this, REQ_UNIT_LIST);

        cbPackingType.valueProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
            }
        });

        // One count per request sent below; the latch exists before any request goes out, so no
        // reply can arrive before it.
        requestsToSent = new CountDownLatch(3);

        packingTypeListRequest.makeRequest();
        tareTypeListRequest.makeRequest();
        unitListRequest.makeRequest();

        // Deferred to the FX thread, so the disable flag is read after the current call returns.
        Platform.runLater(() -> {
            setAllowEdition(!disable);
        });
    }

    /**
     * Overwrites gross and net weight with quantity times the per-unit ratios. Nothing happens
     * until a packing type is selected and a ratio exists. A type-1 packing is left alone because
     * its own weights define the ratio.
     */
    private void calculateWeight() {
        if (cbPackingType.getSelectionModel().getSelectedItem() == null || weightPerQuantity == null) return;
        if(cbPackingType.getSelectionModel().getSelectedItem().getNumber() == 1) return;
        ipWeight.getValueFactory().setValue(spQuantity.getValue() * weightPerQuantity);
        ipNetWeight.getValueFactory().setValue(spQuantity.getValue() * netWeightPerQuantity);
    }

    public Packing getPacking() {
        return packing;
    }

    /**
     * Copies every widget value into the given packing; used both to save into the real packing
     * and to build a throwaway copy in canBeClosed.
     */
    private void setPackingValues(Packing packing) {
        packing.setWidth(ipWidth.getValue());
        packing.setLength(ipLength.getValue());
        packing.setHeight(ipHeight.getValue());
        packing.setWeight(ipWeight.getValue());
        packing.setNetWeight(ipNetWeight.getValue());
        packing.setVolume(ipVolume.getValue());
        packing.setQuantity(spQuantity.getValue());
        packing.setQuantityPrevLevel(spQuantityPrevLevel.getValue());
        packing.setPackingType(cbPackingType.getSelectionModel().getSelectedItem());
        packing.setTare(cbTareType.getSelectionModel().getSelectedItem());
        packing.setUnit(cbUnit.getSelectionModel().getSelectedItem());
        packing.setMaxPack(cbMaxpack.isSelected());
    }

    /**
     * Rejects the selected type if another packing of the product (different id) already uses a
     * type with the same id, showing an error and focusing the combo. Assumes a type is selected,
     * which doPreSavePacking checks first.
     */
    private boolean checkPackings() {
        PackingType type = cbPackingType.getValue();
        for (Packing p : productPackingsList) {
            if (!p.getId().equals(packing.getId()) && p.getPackingType().getId().equals(type.getId())) {
                String msg = Translation.translate("error.notunique.packing.product.packingtype");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                cbPackingType.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks required fields in a fixed order and stops at the first failure, showing its error
     * and focusing that field. Only when every check passes are the widget values written into
     * packing.
     */
    private boolean doPreSavePacking() {
        if (cbPackingType.getSelectionModel().getSelectedItem() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("packing.packingtype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbPackingType.requestFocus();
            return false;
        }

        if (cbTareType.getSelectionModel().getSelectedItem() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("packing.taretype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbTareType.requestFocus();
            return false;
        }

        // A weight whose magnitude is below DoubleFormat.e counts as not filled in, the same as
        // null.
        if (ipWeight.getValue() == null || Math.abs(ipWeight.getValue()) < DoubleFormat.e) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("packing.weight.gross"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipWeight.requestFocus();
            return false;
        }

        if (ipNetWeight.getValue() == null || Math.abs(ipNetWeight.getValue()) < DoubleFormat.e) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("packing.weight.net"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipNetWeight.requestFocus();
            return false;
        }

        if (spQuantity.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("packing.quantity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spQuantity.requestFocus();
            return false;
        }

        if (!checkPackings()) return false;

        setPackingValues(packing);
        return true;
    }

    /**
     * Result OK tells the opener to read getPacking; on a validation failure the dialog stays
     * open.
     */
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSavePacking()) return;
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Builds a copy of packing carrying the current widget values and compares it with the
     * snapshot. Only when they differ is the user asked to confirm, and only YES allows closing.
     */
    @Override
    public boolean canBeClosed() {
        Packing p = new Packing(packing);
        setPackingValues(p);

        if (p.equals(oldPacking)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, p.getPackingType() == null ? "" :
                p.getPackingType().toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) return true;
        else return false;
    }

    /**
     * Called once per request. Each list is queued for adding to its combo on the FX thread before
     * the latch counts down. So when the last reply posts the fill step, all three item-adding
     * tasks are already queued ahead of it, and the selections below find their items.
     */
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

        if (reqKey.equals(REQ_TARETYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < tareTypeList.size(); i++) {
                    cbTareType.getItems().add(tareTypeList.get(i));
                }
            });
            logger.debug("Tare types loaded");
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_UNIT_LIST)) {
            List<Unit> unitList = (List<Unit>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < unitList.size(); i++) {
                    cbUnit.getItems().add(unitList.get(i));
                }
            });
            logger.debug("Units loaded");
            requestsToSent.countDown();
        }

        // Only the reply that brings the count to zero goes on to fill the widgets; earlier
        // replies stop here.
        if (requestsToSent.getCount() != 0L) return;

        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            // A new packing gets a random id, the model defaults, zero net weight and the unit
            // from setUnit. It has no packing or tare type, so those combos start with nothing
            // selected.
            if (packing == null) {
                packing = new Packing();
                packing.setId(UUID.randomUUID());
                packing.setLength(Packing.PACKING_LENGTH_DEFAULT);
                packing.setWidth(Packing.PACKING_WIDTH_DEFAULT);
                packing.setHeight(Packing.PACKING_HEIGHT_DEFAULT);
                packing.setWeight(Packing.PACKING_WEIGHT_DEFAULT);
                packing.setNetWeight(0.0);
                packing.setVolume(Packing.PACKING_VOLUME_DEFAULT);
                packing.setQuantity(Packing.PACKING_QUANTITY_DEFAULT);
                packing.setQuantityPrevLevel(Packing.PACKING_QUANTITY_PREV_LEVEL_DEFAULT);
                packing.setUnit(unit);
            }
            ipWidth.getValueFactory().setValue(packing.getWidth());
            ipLength.getValueFactory().setValue(packing.getLength());
            ipHeight.getValueFactory().setValue(packing.getHeight());
            ipWeight.getValueFactory().setValue(packing.getWeight());
            ipNetWeight.getValueFactory().setValue(packing.getNetWeight());
            ipVolume.getValueFactory().setValue(packing.getVolume());
            spQuantity.getValueFactory().setValue(packing.getQuantity());
            spQuantityPrevLevel.getValueFactory().setValue(packing.getQuantityPrevLevel());
            cbPackingType.getSelectionModel().select(packing.getPackingType());
            cbTareType.getSelectionModel().select(packing.getTare());
            cbUnit.getSelectionModel().select(packing.getUnit());
            cbMaxpack.setSelected(packing.isMaxPack());
            // The snapshot is taken after the widgets hold the loaded values, so an untouched
            // dialog compares equal in canBeClosed.
            oldPacking = new Packing(packing);
            // Run once more here because the quantity was set before the packing type was
            // selected, so the listener's earlier run returned early.
            calculateWeight();
        });
    }

    /**
     * The exception message is first parsed as a JSON ServerResponse. If that works, its message
     * key is translated and formatted with its data, falling back to the bare translation when
     * formatting throws. Otherwise the localized message, then the plain message, then a generic
     * unknown-error text is used. The alert is shown on the FX thread.
     */
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null)
                resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException e) {
            // not a server response: fall back to the exception message
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else msg = Translation.translate(resp.getMessageKey());

        } else
            msg = error.getLocalizedMessage() == null && error.getMessage() == null ? Translation.translate("error.server.unknown") :
                    error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Read-only mode disables the inputs and hides the OK button rather than disabling it.
     */
    public void setAllowEdition(boolean allow) {
        cbPackingType.setDisable(!allow);
        cbTareType.setDisable(!allow);
        ipWidth.setDisable(!allow);
        ipLength.setDisable(!allow);
        ipHeight.setDisable(!allow);
        ipWeight.setDisable(!allow);
        ipNetWeight.setDisable(!allow);
        ipVolume.setDisable(!allow);
        cbMaxpack.setDisable(!allow);
        spQuantity.setDisable(!allow);
        spQuantityPrevLevel.setDisable(!allow);
        bnOk.setVisible(allow);
    }
}
