/*
 * Edits the add-gathering settings of one AddGatheringCounterparty inside an edit dialog. The
 * order type and counterparty are only displayed, while the two flags and the two spinners can be
 * changed. init loads the record, or creates one with a fresh UUID when given null. It then takes
 * a copy as a snapshot and wires the allow checkbox to reset the dependent controls. OK writes the
 * control values into the record that was handed in and closes with OK. Cancel first asks whether
 * to drop unsaved changes, then copies the snapshot back and closes with CANCEL.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.AddGatheringCounterparty;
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

public class AddGatheringCounterpartyEditController implements EditDialogController<AddGatheringCounterparty>, NetworkCallback<Object> {

    private final Logger logger = LoggerFactory.getLogger(AddGatheringCounterpartyEditController.class);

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
    private TextField tfCounterparty;
    @FXML
    private Button bnSave;

    /**
     * When true, the form is read-only. It is read once, when the task queued by init runs.
     */
    private boolean disable;

    private AbstractEditDialog stage;
    private AddGatheringCounterparty addGatheringCounterparty;
    /**
     * Copy taken in init. It is used to detect unsaved changes and to restore the record on
     * cancel.
     */
    private AddGatheringCounterparty oldAddGatheringCounterparty;

    public Stage getStage() {
        return stage;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public void init(AddGatheringCounterparty addGatheringCounterparty, AbstractEditDialog stage) {
        this.addGatheringCounterparty = addGatheringCounterparty;
        this.stage = stage;

        // A null record means a new entry. It gets a random id, the text fields stay empty, and
        // the checkboxes and spinners keep their FXML defaults.
        if (this.addGatheringCounterparty == null) {
            this.addGatheringCounterparty = new AddGatheringCounterparty();
            this.addGatheringCounterparty.setId(UUID.randomUUID());
        }
        else {
            // For an existing record, the order type and the counterparty must be non-null,
            // because their names are read here.
            tfType.setText(addGatheringCounterparty.getOrderType().getName());
            tfCounterparty.setText(addGatheringCounterparty.getCounterparty().getShortName());

            cbAllowAddCollection.setSelected(addGatheringCounterparty.isAllowAddGathering());
            cbAddCollectionAlterPlaces.setSelected(addGatheringCounterparty.isAllowAddGatheringAltPlaces());
            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spinMaxGatheringCount.getValueFactory();
            valueFactory.setValue(addGatheringCounterparty.getMaxAddGatheringCount());
            valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spinMinOrderComplete.getValueFactory();
            valueFactory.setValue(addGatheringCounterparty.getMinCompletionForAddGathering());
        }

        // The snapshot is taken after a new id is assigned, so the id itself never shows up as an
        // unsaved change.
        oldAddGatheringCounterparty = new AddGatheringCounterparty(this.addGatheringCounterparty);

        // The listener is added only after the controls are loaded. If it were added earlier,
        // setting the checkbox above would fire it and overwrite the stored spinner values with
        // the defaults.
        cbAllowAddCollection.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Turning the allow flag off clears alt-places and sets both spinners to 0.
                // Turning it on ticks alt-places and sets max count to 1 and min completion to
                // 100. Values entered before the toggle are lost either way.
                if (!newValue) {
                    cbAddCollectionAlterPlaces.setSelected(false);
                    SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spinMaxGatheringCount.getValueFactory();
                    valueFactory.setValue(0);
                    valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spinMinOrderComplete.getValueFactory();
                    valueFactory.setValue(0);
                }
                else {
                    cbAddCollectionAlterPlaces.setSelected(true);
                    SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spinMaxGatheringCount.getValueFactory();
                    valueFactory.setValue(1);
                    valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spinMinOrderComplete.getValueFactory();
                    valueFactory.setValue(100);
                }
            }
        });

        // Deferred with runLater so that a setDisable call made right after init still takes
        // effect.
        Platform.runLater(() -> setAllowEdition(!disable));
    }

    public AddGatheringCounterparty getAddGatheringCounterparty() {
        return addGatheringCounterparty;
    }

    /**
     * Copies the four editable controls into the given record. Id, order type and counterparty are
     * left untouched.
     */
    private void setAddGatheringCounterpartyValues(AddGatheringCounterparty agc) {
        agc.setAllowAddGathering(cbAllowAddCollection.isSelected());
        agc.setAllowAddGatheringAltPlaces(cbAddCollectionAlterPlaces.isSelected());
        agc.setMaxAddGatheringCount(spinMaxGatheringCount.getValue().intValue());
        agc.setMinCompletionForAddGathering(spinMinOrderComplete.getValue().intValue());
    }

    private boolean doPreSaveAddGatheringCounterparty() {
        // Writes straight into the record the caller passed in, so the caller's object changes in
        // place. It then reports success, so handleOk goes on to close.
        setAddGatheringCounterpartyValues(addGatheringCounterparty);
        return true;
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSaveAddGatheringCounterparty())
            return;
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            // The caller holds this same object, so the snapshot is copied back into it to leave
            // it as it was at init.
            addGatheringCounterparty.copyFrom(oldAddGatheringCounterparty);
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public boolean canBeClosed() {
        // A copy is compared so that merely checking for changes does not alter the edited record.
        AddGatheringCounterparty agc = new AddGatheringCounterparty(addGatheringCounterparty);
        //apply the edited field values to the copy to compare with the original
        setAddGatheringCounterpartyValues(agc);
        // If nothing was changed, for example a record opened and closed untouched, the dialog
        // closes without a prompt.
        if (agc.equals(oldAddGatheringCounterparty)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, Translation.translate("confirm.deletesettings"));
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Any answer other than YES keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

    }

    public void setAllowEdition(boolean allow)
    {
        // In read-only mode only the editable controls are disabled, and the save button is hidden
        // rather than disabled.
        cbAllowAddCollection.setDisable(!allow);
        cbAddCollectionAlterPlaces.setDisable(!allow);
        spinMaxGatheringCount.setDisable(!allow);
        spinMinOrderComplete.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
