/*
 * A JavaFX controller for the dialog that edits a counterparty contract. setCounterpartyContract
 * must run before init: it supplies or creates the contract and keeps a baseline copy. init fills
 * a combo with every contract type under translated labels, loads the form and applies write
 * permission. handleSave checks that code and name are present, writes the form into the contract
 * and closes with OK, and callers then read the result through getContract. canBeClosed compares
 * the form against the baseline; the response callbacks react to a response carrying the save key
 * by refreshing the baseline, notifying other clients and closing.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.CounterpartyContract;
import com.ralderia.wms.common.model.CounterpartyContractType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class CounterpartyContractEditController implements EditController, NetworkCallback<Object> {
    /**
     * Only a response carrying this key refreshes the baseline and closes the dialog in
     * responseDone.
     */
    private static final String REQ_SAVE_COUNTERPARTYCONTRACT = "counterpartycontract_save";

    @FXML
    public TextField tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public TextField tfContractNumber;
    @FXML
    public ComboBox<CounterpartyContractType> cbCounterpartyContractType;
    @FXML
    private DatePicker dtpBeginDate;
    @FXML
    private DatePicker dtpEndDate;
    @FXML
    private DatePicker dtpContractDate;
    @FXML
    public TextArea taComment;
    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    private CounterpartyContract contract;
    private CounterpartyContract oldContract;
    private List<CounterpartyContract> counterpartyContractList;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * A null contract is replaced by a new one with a random id and the given counterparty id;
     * either way a copy becomes the baseline for canBeClosed.
     */
    public void setCounterpartyContract(CounterpartyContract contract, UUID counterpartyId) {
        this.contract = contract;
        if (this.contract == null) {
            this.contract = new CounterpartyContract();
            this.contract.setId(UUID.randomUUID());
            this.contract.setCounterpartyId(counterpartyId);
        }
        oldContract = new CounterpartyContract(this.contract);
    }

    public void setCounterpartyContractList(List<CounterpartyContract> counterpartyContractList) {
        this.counterpartyContractList = counterpartyContractList;
    }

    /**
     * A copy filled with every form value is compared with the baseline via equals; if they
     * differ, the user confirms, and YES allows closing. The name shown in the prompt falls back
     * to empty text when it is null.
     */
    public boolean canBeClosed() {
        CounterpartyContract cc = new CounterpartyContract(contract);
        setCounterpartyContractValues(cc);

        if (cc.equals(oldContract)) {
            return true;
        }
        var fmt = Translation.translate("confirm.closeunsaved");
        var msg = String.format(fmt, contract.getName() != null ? contract.getName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        // Items are the enum constants in declaration order; null or empty cells show no text.
        cbCounterpartyContractType.getItems().addAll(CounterpartyContractType.values());
        cbCounterpartyContractType.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(CounterpartyContractType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        // A separate button cell is needed because the cell factory affects only the popup list,
        // so without it the collapsed box would not show the translated label.
        cbCounterpartyContractType.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(CounterpartyContractType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        if (contract != null) {
            tfCode.setText(contract.getCode());
            tfName.setText(contract.getName());
            tfContractNumber.setText(contract.getContractNumber());
            taComment.setText(contract.getComments());
            cbCounterpartyContractType.getSelectionModel().select(contract.getTypeOfContract());
            dtpBeginDate.setValue(contract.getBeginDate());
            dtpEndDate.setValue(contract.getEndDate());
            dtpContractDate.setValue(contract.getContractDate());

            // Queued on the JavaFX application thread; WRITE permission on "counterparty_contract"
            // keeps the controls enabled and Save visible.
            Platform.runLater(() -> {
                Employee emp = Session.getInstance().getEmployee();
                setAllowEdition(emp.havePermission("counterparty_contract", EmployeePermissions.Permission.WRITE));
            });
        }
    }

    /**
     * After the dialog closes with OK, this holds the form values written by the validation step.
     */
    public CounterpartyContract getContract() {
        return contract;
    }

    /**
     * Copies every control, including a combo value and dates that may be null.
     */
    public void setCounterpartyContractValues(CounterpartyContract cc) {
        cc.setCode(tfCode.getText());
        cc.setName(tfName.getText());
        cc.setContractNumber(tfContractNumber.getText());
        cc.setTypeOfContract(cbCounterpartyContractType.getValue());
        cc.setComments(taComment.getText());
        cc.setBeginDate(dtpBeginDate.getValue());
        cc.setEndDate(dtpEndDate.getValue());
        cc.setContractDate(dtpContractDate.getValue());
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation receives a copy; on success the dialog closes with OK, and the form values
        // are already in contract.
        CounterpartyContract cc = new CounterpartyContract(contract);

        if (!doPresaveCounterpartyContract(cc)) {
            return;
        }

       stage.setResult(ButtonType.OK);
       stage.close();
    }

    private boolean doPresaveCounterpartyContract(CounterpartyContract cc) {
        boolean res = true;
        String errField = "";
        // Only code and then name are required, and the first blank one is named in the error;
        // every other field may stay empty.
        if (StringUtils.isBlank(tfCode.getText())) {
            res = false;
            errField = Translation.translate("counterparties.contract.code");
        } else if (StringUtils.isBlank(tfName.getText())) {
            res = false;
            errField = Translation.translate("counterparties.contract.name");
        }

        if (!res) {
            var msg = String.format(Translation.translate("error.notempty"), errField);
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // Writes into contract itself, which getContract returns to the caller.
        setCounterpartyContractValues(contract);

        return true;
    }

    @Override
    public void handleClose() {
        // Closes with CANCEL only when nothing changed or the user agreed to discard.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object value, String reqKey) {
        // Refreshes the baseline and sets OK, then on the FX thread notifies other clients about
        // "counterparty_contract" and closes.
        if (REQ_SAVE_COUNTERPARTYCONTRACT.equals(reqKey)) {
            oldContract = new CounterpartyContract(contract);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("counterparty_contract");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // The translated server message key is shown if the body parses as a ServerResponse;
        // otherwise the raw body is shown, or generic unknown-error text when the body is null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        var msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");
        // Deferred to the JavaFX application thread, where dialogs must be created.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        tfContractNumber.setDisable(!allow);
        cbCounterpartyContractType.setDisable(!allow);
        dtpBeginDate.setDisable(!allow);
        dtpEndDate.setDisable(!allow);
        dtpContractDate.setDisable(!allow);
        taComment.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
