/*
 * A JavaFX controller that edits the add-gathering settings of one AddGatheringRetailWarehouse
 * record. init loads the record into the checkboxes and spinners, or creates a new record with a
 * random UUID. It then keeps a copy as a baseline and adds a listener that resets the dependent
 * controls whenever the main checkbox flips. handleOk writes the control values into the working
 * record and closes with OK. handleCancel and canBeClosed compare a trial copy with the baseline
 * and ask for confirmation before discarding changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.AddGatheringRetailWarehouse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddGatheringRetailWarehouseEditController implements EditDialogController<AddGatheringRetailWarehouse>, NetworkCallback<Object> {
    private final Logger logger = LoggerFactory.getLogger(AddGatheringRetailWarehouseEditController.class);
    @FXML
    private CheckBox cbAllowAddCollection;
    @FXML
    private CheckBox cbAddCollectionAlterPlaces;
    @FXML
    private IntegerSpinner spinMaxGatheringCount;

    @FXML
    private IntegerSpinner spinMinOrderComplete;

    @FXML
    private TextField tfType;
    @FXML
    private TextField tfRetailWarehouse;
    @FXML
    private Button bnSave;

    /**
     * Read only inside the task that init queues with Platform.runLater, so setDisable still takes
     * effect if called after init but before that task runs; when false, editing is allowed.
     */
    private boolean disable;
    private AbstractEditDialog stage;
    private AddGatheringRetailWarehouse addGatheringRetailWarehouse;
    /**
     * The baseline taken at the end of loading, used both for change detection and for restoring
     * the record on cancel.
     */
    private AddGatheringRetailWarehouse oldAddGatheringRetailWarehouse;

    public Stage getStage() {
        return stage;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public void init(AddGatheringRetailWarehouse addGatheringRetailWarehouse, AbstractEditDialog stage) {
        this.addGatheringRetailWarehouse = addGatheringRetailWarehouse;
        this.stage = stage;
        // A null argument means a new record, so the controls keep their FXML defaults and nothing
        // is loaded.
        if (this.addGatheringRetailWarehouse == null) {
            this.addGatheringRetailWarehouse = new AddGatheringRetailWarehouse();
            this.addGatheringRetailWarehouse.setId(UUID.randomUUID());
        } else {
            // For an existing record, the order type and retail warehouse are shown read-only;
            // these text fields are never written back to the record.
            tfType.setText(addGatheringRetailWarehouse.getOrderType().getName());
            tfRetailWarehouse.setText(addGatheringRetailWarehouse.getRetailWarehouse().getName());

            cbAllowAddCollection.setSelected(addGatheringRetailWarehouse.isAllowAddGathering());
            cbAddCollectionAlterPlaces.setSelected(addGatheringRetailWarehouse.isAllowAddGatheringAltPlaces());
            // The cast throws ClassCastException if the spinner's factory is not an
            // IntegerSpinnerValueFactory.
            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory =
                    (SpinnerValueFactory.IntegerSpinnerValueFactory) spinMaxGatheringCount.getValueFactory();
            valueFactory.setValue(addGatheringRetailWarehouse.getMaxAddGatheringCount());

            valueFactory =
                    (SpinnerValueFactory.IntegerSpinnerValueFactory) spinMinOrderComplete.getValueFactory();
            valueFactory.setValue(addGatheringRetailWarehouse.getMinCompletionForAddGathering());
        }

        // The copy is taken before the listener is attached, so the setSelected calls above cannot
        // trigger resets and the baseline matches exactly what was loaded.
        oldAddGatheringRetailWarehouse = new AddGatheringRetailWarehouse(this.addGatheringRetailWarehouse);

        // Unchecking the box clears alt-places and sets both spinners to 0. Checking it turns
        // alt-places on and sets max count to 1 and min completion to 100. Edits made before a
        // toggle are overwritten.
        cbAllowAddCollection.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(!newValue){
                    cbAddCollectionAlterPlaces.setSelected(false);

                    SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory =
                            (SpinnerValueFactory.IntegerSpinnerValueFactory) spinMaxGatheringCount.getValueFactory();
                    valueFactory.setValue(0);

                    valueFactory =
                            (SpinnerValueFactory.IntegerSpinnerValueFactory) spinMinOrderComplete.getValueFactory();
                    valueFactory.setValue(0);
                } else {
                    cbAddCollectionAlterPlaces.setSelected(true);

                    SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory =
                            (SpinnerValueFactory.IntegerSpinnerValueFactory) spinMaxGatheringCount.getValueFactory();
                    valueFactory.setValue(1);

                    valueFactory =
                            (SpinnerValueFactory.IntegerSpinnerValueFactory) spinMinOrderComplete.getValueFactory();
                    valueFactory.setValue(100);
                }
            }
        });

        // Deferred to the FX queue so that a setDisable call made after init still decides
        // editability.
        Platform.runLater(()->{
            setAllowEdition(!disable);
        });
    }

    public AddGatheringRetailWarehouse getAddGatheringRetailWarehouse() {
        return this.addGatheringRetailWarehouse;
    }

    /**
     * Writes only the four editable controls; the id, type and warehouse on agrw are left
     * untouched.
     */
    private void setAddGatheringRetailWarehouseValues(AddGatheringRetailWarehouse agrw) {
        agrw.setAllowAddGathering(cbAllowAddCollection.isSelected());
        agrw.setAllowAddGatheringAltPlaces(cbAddCollectionAlterPlaces.isSelected());
        agrw.setMaxAddGatheringCount(spinMaxGatheringCount.getValue());
        agrw.setMinCompletionForAddGathering(spinMinOrderComplete.getValue());
    }

    /**
     * Always returns true after copying the values, so handleOk always proceeds to close.
     */
    private boolean doPreSaveAddGatheringRetailWarehouse(){
        setAddGatheringRetailWarehouseValues(addGatheringRetailWarehouse);
        return true;
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSaveAddGatheringRetailWarehouse()) return;
        // The caller reads the edited values from the same record object, which was updated in
        // place just above.
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            // Copies the baseline values back into the working record so the caller's object ends
            // up as it was when loaded.
            addGatheringRetailWarehouse.copyFrom(oldAddGatheringRetailWarehouse);
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public boolean canBeClosed() {
        // A trial copy lets the check run without changing the working record when the user then
        // chooses to stay.
        AddGatheringRetailWarehouse agrw = new AddGatheringRetailWarehouse(addGatheringRetailWarehouse);
        setAddGatheringRetailWarehouseValues(agrw);

        // For example, unchecking and rechecking the box sets the spinners to 1 and 100, so the
        // record counts as changed if it was loaded with other values.
        if (!agrw.equals(oldAddGatheringRetailWarehouse)) {
            String fmt = Translation.translate("confirm.closeunsaved");
            String msg = String.format(fmt, Translation.translate("confirm.deletesettings"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            // Any result other than YES keeps the dialog open.
            if (alert.getResult().equals(ButtonType.YES)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Both network callbacks are empty; this dialog sends no requests of its own.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

    }

    public void setAllowEdition(boolean allow) {
        cbAllowAddCollection.setDisable(!allow);
        cbAddCollectionAlterPlaces.setDisable(!allow);
        spinMaxGatheringCount.setDisable(!allow);
        spinMinOrderComplete.setDisable(!allow);
        // The save button is hidden rather than disabled, while the other controls are only greyed
        // out.
        bnSave.setVisible(allow);
    }
}
