/*
 * Drives the dialog that creates or edits one affiliate record. init stores the dialog, caps the
 * code length, sends the affiliate-type list request and applies the employee's write permission
 * on the FX thread. responseDone fills the type combo box, then, once the latch is released or 15
 * seconds pass, loads the affiliate into the fields (or creates a new one with a random id) and
 * snapshots it in oldAffiliate. canBeClosed compares a form-filled copy with that snapshot to
 * decide whether to ask before closing. handleSave validates, copies and posts the record, and the
 * dialog closes when the save reply arrives.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.AffiliateType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostAffiliateRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AffiliateEditController implements EditController, NetworkCallback<Object> {

    private final Logger logger = LoggerFactory.getLogger(AffiliateEditController.class);
    /**
     * Request keys are handed to each request and come back to responseDone and responseError,
     * which branch on them to tell the type-list reply from the save reply.
     */
    private static final String REQ_AFFIIATE_TYPE_LIST  = "affiliatetype_list";
    private static final String REQ_SAVE_AFFIIATE = "affiliate_save";

    @FXML
    private ComboBox<AffiliateType> cbType;
    @FXML
    public TextFieldLimited         tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public TextArea taAddress;
    @FXML
    public TextArea taContacts;
    @FXML
    public Button bnSave;

    /**
     * Owning dialog: it owns the alerts, receives the title and result, and is closed after a
     * successful save or a confirmed close.
     */
    private AbstractEditDialog stage;

    /**
     * The record being edited; it is null until the form is filled, or until handleSave creates
     * one.
     */
    private Affiliate affiliate;
    /**
     * Copy taken when the form was last filled or saved; canBeClosed compares against it to detect
     * unsaved edits.
     */
    private Affiliate oldAffiliate;

    /**
     * Released by the type-list reply; responseDone waits on it before selecting the affiliate's
     * type, so the combo box has its items first.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setAffiliate(Affiliate affiliate) {
        this.affiliate = affiliate;
    }

    /**
     * Must be called after FXML injection, because it touches tfCode. The latch is created before
     * the request is sent, so a reply that arrives at once never counts down a null latch.
     */
    public void init(AbstractEditDialog stage) {

        this.stage = stage;

        tfCode.setMaxlength(Affiliate.CODE_MAX_LENGTH);

        GetAffiliateTypeListRequest typeListRequest = new GetAffiliateTypeListRequest(this, REQ_AFFIIATE_TYPE_LIST);

        requestsToSent = new CountDownLatch(1);

        typeListRequest.makeRequest();

        // Without WRITE permission on "affiliate", all inputs are disabled and Save is hidden.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();

            this.setAllowEdition(emp.havePermission("affiliate", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * Returns true with no prompt when nothing is loaded or the form matches oldAffiliate.
     * Otherwise it asks for confirmation and returns true only for YES.
     */
    public boolean canBeClosed() {

        if (affiliate == null) {
            return true;
        }

        // Works on a copy, so checking for changes never alters the edited record.
        Affiliate a = new Affiliate(affiliate);

        setAffiliateValues(a);

        if (a.equals(oldAffiliate)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");

        // The name shown is that of the stored record, not the edited field; a null name formats
        // as an empty string.
        String msg = String.format(fmt, affiliate.getName() != null ? affiliate.getName() : "");

        AlertDialog alert = new AlertDialog(stage,Alert.AlertType.CONFIRMATION,msg,ButtonType.YES, ButtonType.NO);

        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {

        // With no type list the form was never filled: the record is new, as there.
        if (affiliate == null) {
            affiliate = new Affiliate();
            affiliate.setId(UUID.randomUUID());
        }

        // The request posts this copy, so affiliate itself keeps its loaded values; a failed
        // validation leaves nothing changed.
        Affiliate a = new Affiliate(affiliate);

        if (!doPresaveAffiliate(a)) {
            return;
        }

        PostAffiliateRequest req = new PostAffiliateRequest(a, this, REQ_SAVE_AFFIIATE);
        req.makeRequest();

    }

    /**
     * Each text value is trimmed, and a blank or null field becomes null, so "  " and "" both
     * compare equal to an unset value; the combo value is taken as is.
     */
    private void setAffiliateValues(Affiliate a) {

        a.setAffiliateType(cbType.getValue());

        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            a.setCode(null);
        } else {
            a.setCode(tfCode.getText().trim());
        }
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            a.setName(null);
        } else {
            a.setName(tfName.getText().trim());
        }
        if (taAddress.getText() == null || taAddress.getText().trim().equals("")) {
            a.setAddress(null);
        } else {
            a.setAddress(taAddress.getText().trim());
        }
        if (taContacts.getText() == null || taContacts.getText().trim().equals("")) {
            a.setContacts(null);
        } else {
            a.setContacts(taContacts.getText().trim());
        }
    }

    /**
     * Code and name are required. A blank one shows an error, focuses that field and returns false
     * before any value is copied; address and contacts may stay empty.
     */
    private boolean doPresaveAffiliate(Affiliate a) {

        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("affiliate.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("affiliate.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        setAffiliateValues(a);

        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Every reply other than a save, the type list included, falls through to the wait and form
     * fill below, because the type-list branch does not return.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_TYPE_LIST)) {
            List<AffiliateType> typeList = (List<AffiliateType>)resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < typeList.size(); ++i) {
                    cbType.getItems().add(typeList.get(i));
                }
            });
            logger.debug("Types loaded");
            // Counting down before the combo fill has run is enough: runLater tasks run in posting
            // order, and the fill is posted before the form update.
            requestsToSent.countDown();
        }
        if (REQ_SAVE_AFFIIATE.equals(reqKey)) {

            // The snapshot is taken and the dialog result set to OK before the update message is
            // sent and the dialog closes.
            oldAffiliate = new Affiliate(affiliate);

            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("affiliate");
                stage.close();
            });
            return;
        }
        // wait until the type list is loaded before filling the form
        try {
            // Waits at most 15 seconds; on timeout the form is filled anyway, possibly before the
            // type list has arrived. An interrupt is printed and the fill also goes ahead.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            // A null affiliate here means a new record, so a fresh one with a random UUID is
            // created; in both cases oldAffiliate becomes a copy of the loaded record.
            if (this.affiliate != null) {
                stage.setMainTitleText(affiliate.getName());
                cbType.getSelectionModel().select(affiliate.getAffiliateType());
                tfCode.setText(affiliate.getCode());
                tfName.setText(affiliate.getName());
                taAddress.setText(affiliate.getAddress() != null ? affiliate.getAddress() : "");
                taContacts.setText(affiliate.getContacts() != null ? affiliate.getContacts() : "");
            } else {
                this.affiliate = new Affiliate();
                this.affiliate.setId(UUID.randomUUID());
            }
            oldAffiliate = new Affiliate(affiliate);
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Treats the exception message as a ServerResponse JSON body. A message that does not
        // parse lands in the caught exceptions and leaves resp null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }


        String msg;
        // A parsed reply's messageKey is translated and formatted with its data, and the bare
        // translation is used if formatting throws. Otherwise the localized message is used, then
        // the raw message, then a generic unknown-error text.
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

        String finalMsg = msg;
        // The alert is built on the FX thread because this callback may run on another thread.
        Platform.runLater(()-> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        cbType.setDisable(!allow);
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        taAddress.setDisable(!allow);
        taContacts.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
