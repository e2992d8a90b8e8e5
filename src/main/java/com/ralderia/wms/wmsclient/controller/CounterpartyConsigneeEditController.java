/*
 * A JavaFX controller for the dialog that edits a counterparty consignee. setCounterpartyConsignee
 * must run before init: it supplies the entity or creates a new one, and it stores a baseline
 * copy. init then fills the form and applies the user's write permission. handleSave validates the
 * form against the sibling list and posts a filled copy through a request that reports back to
 * responseDone or responseError. canBeClosed compares the current form with the baseline to decide
 * whether closing needs a confirmation.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.CounterpartyConsignee;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostCounterpartyConsigneeRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class CounterpartyConsigneeEditController implements EditController, NetworkCallback<Object> {
    /**
     * Key passed with the save request and checked in responseDone, so only this request's success
     * closes the dialog.
     */
    private static final String REQ_SAVE_COUNTERPARTYCONSIGNEE = "counterpatyconsignee_save";

    @FXML
    public TextField tfCode;
    @FXML
    public TextField tfShortName;
    @FXML
    public TextField tfFullName;
    @FXML
    public TextField tfStaticRoute;
    @FXML
    public Button bnSave;
    @FXML
    public Button bnStaticRoute;

    private AbstractEditDialog stage;
    private CounterpartyConsignee consignee;
    /**
     * Baseline set when the consignee is supplied and again after a successful save; canBeClosed
     * compares the form against it.
     */
    private CounterpartyConsignee oldConsignee;
    /**
     * Route currently chosen in the form; the route handlers also write it straight into
     * consignee, and setCounterpartyConsigneeValues copies it into any entity being filled.
     */
    private StaticRoute staticRoute;
    /**
     * Sibling consignees checked for duplicate code and names; it must be non-null by the time
     * Save is pressed.
     */
    private ArrayList<CounterpartyConsignee> listConsignee;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * A null consignee is replaced by a new one with a random id and the given counterparty id;
     * either way a copy becomes the baseline.
     */
    public void setCounterpartyConsignee(CounterpartyConsignee consignee, UUID counterpartyId, ArrayList<CounterpartyConsignee> listConsignee) {
        this.consignee = consignee;
        this.listConsignee = listConsignee;
        if (this.consignee == null) {
            this.consignee = new CounterpartyConsignee();
            this.consignee.setId(UUID.randomUUID());
            this.consignee.setCounterpartyId(counterpartyId);
        }
        oldConsignee = new CounterpartyConsignee(this.consignee);
    }

    /**
     * A copy filled with the current form values is compared with the baseline via equals. On YES,
     * the route on consignee is reset to the baseline, because route selection and clearing write
     * into consignee directly and discarding must undo that.
     */
    public boolean canBeClosed() {
        CounterpartyConsignee cc = new CounterpartyConsignee(consignee);
        setCounterpartyConsigneeValues(cc);

        if (cc.equals(oldConsignee)) {
            return true;
        }
        var fmt = Translation.translate("confirm.closeunsaved");
        var msg = String.format(fmt, consignee.getFullName() != null ? consignee.getFullName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            consignee.setStaticRoute(oldConsignee.getStaticRoute());
            return true;
        }
        return false;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        if (consignee != null) {
            tfCode.setText(consignee.getCode());
            tfShortName.setText(consignee.getShortName());
            tfFullName.setText(consignee.getFullName());
            staticRoute = consignee.getStaticRoute();
            tfStaticRoute.setText(staticRoute != null ? staticRoute.getName() : "");
        }

        // Queued on the JavaFX application thread; without WRITE permission on
        // "counterparty_consignee" the text fields are disabled and Save is hidden.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("counterparty_consignee", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * Used both by the unsaved-change check and just before a save is posted.
     */
    private void setCounterpartyConsigneeValues(CounterpartyConsignee cc) {
        cc.setCode(tfCode.getText());
        cc.setShortName(tfShortName.getText());
        cc.setFullName(tfFullName.getText());
        cc.setStaticRoute(staticRoute);
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation and posting work on a copy, so a rejected form or a failed request leaves
        // consignee unchanged.
        CounterpartyConsignee cc = new CounterpartyConsignee(consignee);

        if (!doPresaveCounterpartyConsignee(cc)) {
            return;
        }

        PostCounterpartyConsigneeRequest req = new PostCounterpartyConsigneeRequest(cc, this, REQ_SAVE_COUNTERPARTYCONSIGNEE);
        req.makeRequest();
    }

    private boolean doPresaveCounterpartyConsignee(CounterpartyConsignee cc) {
        boolean res = true;
        String errField = "";
        // Only the first blank field in the order code, short name, full name is reported; isBlank
        // treats null, empty and whitespace-only text as blank.
        if (StringUtils.isBlank(tfCode.getText())) {
            res = false;
            errField = Translation.translate("counterparties.consignee.code");
        } else if (StringUtils.isBlank(tfShortName.getText())) {
            res = false;
            errField = Translation.translate("counterparties.consignee.shortname");
        } else if (StringUtils.isBlank(tfFullName.getText())) {
            res = false;
            errField = Translation.translate("counterparties.consignee.fullname");
        }

        if (!res) {
            var msg = String.format(Translation.translate("error.notempty"), errField);
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // Skips the entry with the edited id and compares with exact, case-sensitive equals and no
        // trimming. For example, an existing code "A1" blocks "A1" but not "a1" or " A1". The
        // first conflict shows its message and stops the save.
        for (CounterpartyConsignee consignee1 : listConsignee) {
            if (!consignee1.getId().equals(consignee.getId())) {
                if (consignee1.getCode().equals(tfCode.getText())) {
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, Translation.translate("error.notunique.counterparty.consignee.code"), ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                if (consignee1.getShortName().equals(tfShortName.getText())) {
                    String.format("shortName");
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, Translation.translate("error.notunique.counterparty.consignee.shortname"), ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                if (consignee1.getFullName().equals(tfFullName.getText())) {
                    String.format("fullName");
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, Translation.translate("error.notunique.counterparty.consignee.fullname"), ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            }
        }
        // Form values reach cc only after every check has passed.
        setCounterpartyConsigneeValues(cc);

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

    public void handleStaticRoute() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(stage);
        dlg.showAndWait();
        // The route changes only when the choice dialog returns OK; cancelling keeps the current
        // one.
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            System.out.println(staticRoute.getId());
            tfStaticRoute.setText(staticRoute.getName());
            consignee.setStaticRoute(staticRoute);
        }
    }

    /**
     * Clears the route in the form and on consignee; discarding in canBeClosed restores the
     * baseline route.
     */
    public void handleClearStaticRoute(ActionEvent actionEvent) {
        consignee.setStaticRoute(null);
        staticRoute = null;
        tfStaticRoute.setText("");
    }

    @Override
    public void responseDone(Object value, String reqKey) {
        // After a successful save, the baseline is refreshed and the result is set to OK. Then, on
        // the FX thread, other clients are told about "counterparty_consignee" and the dialog
        // closes.
        if (REQ_SAVE_COUNTERPARTYCONSIGNEE.equals(reqKey)) {
            oldConsignee = new CounterpartyConsignee(consignee);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("counterparty_consignee");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // The error body is parsed as a ServerResponse and its message key is translated. If
        // parsing fails, for example on a null body that Jackson rejects with
        // IllegalArgumentException, the raw body is shown, or generic unknown-error text if there
        // is none.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        var msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");
        // Deferred to the JavaFX application thread, where UI work must happen.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfShortName.setDisable(!allow);
        tfFullName.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
