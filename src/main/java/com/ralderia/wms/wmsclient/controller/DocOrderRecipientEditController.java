/*
 * Edits the customer, recipient, shipping address and comment of an existing document order. init
 * loads the order whose id was given through setDocOrderId. When the reply arrives, the form is
 * filled once on the JavaFX thread and a snapshot is kept. The choice dialogs update the customer,
 * consignee and retail warehouse held in the controller. setDocOrderValues copies these fields,
 * plus the trimmed address and comment, onto a copy of the order; handleSave posts that copy and
 * canBeClosed compares it with the snapshot. A successful save refreshes the snapshot, sets OK,
 * sends an update message and closes the dialog.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class DocOrderRecipientEditController implements EditController, NetworkCallback<Object> {
    /**
     * Each request carries one of these keys, and responseDone uses it to tell a load reply from a
     * save reply.
     */
    private final static String REQ_GET_DOCORDER = "get_docorder";
    private final static String REQ_SAVE_DOCORDER = "docorder_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    private TextField tfType;
    @FXML
    private DateTimePicker dtpCreateDate;
    @FXML
    private TextField tfCustomer;
    @FXML
    private Label lRecipient;
    @FXML
    private TextField tfRecipient;
    @FXML
    private TextField tfShipAddress;
    @FXML
    private TextArea taComment;

    private Counterparty customer;
    /**
     * handleRecipientChoice keeps these two apart: picking a retail warehouse clears the
     * consignee, and picking a consignee clears the warehouse.
     */
    private Counterparty consignee;
    private RetailWarehouse retailWarehouse;

    private AbstractEditDialog stage;
    /**
     * Must be set before init, because init builds the load request from it.
     */
    private UUID docOrderId;
    private DocOrder docOrder;
    /**
     * Snapshot used by canBeClosed; it is set when the form is filled and again after a successful
     * save.
     */
    private DocOrder oldDocOrder;
    private boolean initialized = false;
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setDocOrderId(UUID docOrderId) {
        this.docOrderId = docOrderId;
    }

    /**
     * Limits the code length, then sends the single load request. The latch exists before
     * makeRequest so the reply can count it down.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        tfCode.setMaxlength(DocOrder.CODE_MAX_LENGTH);
        GetDocOrderRequest req = new GetDocOrderRequest(this.docOrderId, this, REQ_GET_DOCORDER);

        requestsToSent = new CountDownLatch(1); //If more requests is added increase this number
        req.makeRequest();
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    /**
     * Fills a copy of the loaded order with the form values, so asking never changes docOrder
     * itself. The prompt text uses the copy's toString.
     */
    public boolean canBeClosed() {
        DocOrder d = new DocOrder(docOrder);
        setDocOrderValues(d);
        if (d.equals(oldDocOrder))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, d.toString());
        AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg,ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES))
            return true;
        else
            return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        DocOrder docOrd = new DocOrder(docOrder);
        setDocOrderValues(docOrd);
        PostDocOrderRequest req = new PostDocOrderRequest(docOrd, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }

    /**
     * Save form values to DocOrder
     */
    private void setDocOrderValues(DocOrder d) {
        // Blank or whitespace-only address and comment text is stored as null, and other text is
        // stored trimmed. For example, "  " becomes null and " Dock 3 " becomes "Dock 3".
        d.setCustomer(customer);
        d.setConsignee(consignee);
        d.setRetailWarehouse(retailWarehouse);

        if (tfShipAddress.getText() != null && !tfShipAddress.getText().trim().equals(""))
            d.setShipAddress(tfShipAddress.getText().trim());
        else
            d.setShipAddress(null);
        if (taComment.getText() != null && !taComment.getText().trim().equals(""))
            d.setComments(taComment.getText().trim());
        else
            d.setComments(null);
    }

    @Override
    public void handleClose() {
        // The dialog closes with CANCEL only after canBeClosed agrees.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object value, String reqKey) {
        if (REQ_GET_DOCORDER.equals(reqKey)) {
            docOrder = (DocOrder) value;
            requestsToSent.countDown();
        }

        if (REQ_SAVE_DOCORDER.equals(reqKey)) {
            // Refreshing the snapshot makes canBeClosed treat the order as unchanged from here on.
            oldDocOrder = new DocOrder(docOrder);
            stage.setResult(ButtonType.OK);
            // The update message and the close both run on the JavaFX thread.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
            // A save reply returns here, so it never reaches the form fill below.
            return;
        }

        // Returns until the load reply has counted the latch down to zero; after that the wait
        // below finishes at once.
        if (requestsToSent.getCount() > 0L)
            return;

        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            // Every field is filled from the loaded order, and customer, consignee and warehouse
            // are set from it, so setDocOrderValues starts from the loaded values.
            if (!initialized) {  //form is filled only once, after all requests are done
                initialized = true;
                if (docOrder != null) {
                    stage.setMainTitleText(docOrder.toString());
                    tfCode.setText(docOrder.getCode());
                    tfType.setText(docOrder.getType().getName());
                    dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                    customer = docOrder.getCustomer();
                    tfCustomer.setText(customer != null ? customer.getName() : "");
                    consignee = docOrder.getConsignee();
                    retailWarehouse = docOrder.getRetailWarehouse();
                    tfRecipient.setText(docOrder.getRecipientName() != null ? docOrder.getRecipientName() : "");
                    tfShipAddress.setText(docOrder.getShipAddress() != null ? docOrder.getShipAddress() : "");
                    taComment.setText(docOrder.getComments() != null ? docOrder.getComments() : "");
                }
                oldDocOrder = new DocOrder(docOrder);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Only an OK result replaces the customer and its name in the field.
     */
    public void handleCustomerChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            customer = dlg.getSelectedCounterparty();
            tfCustomer.setText(customer.getName());
        }
    }

    public void handleRecipientChoice() {
        // A type id of "6" opens the retail warehouse dialog, and the choice there also fills the
        // shipping address, or empties it when the warehouse has no address. Any other type opens
        // the counterparty dialog, given the current customer when one is set, and leaves the
        // address as it is.
        if (docOrder.getType().getId().equals("6")) {
            //Choose retail warehouse
            RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(stage);
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                consignee = null;
                retailWarehouse = dlg.getSelectedRetailWarehouse();
                tfRecipient.setText(retailWarehouse.getName());
                tfShipAddress.setText(retailWarehouse.getAddress() != null ? retailWarehouse.getAddress() : "");
            }
        } else {
            //Choose consignee
            CounterpartyChoiceDialog dlg = null;
            if (customer == null)
                dlg = new CounterpartyChoiceDialog(stage);
            else
                dlg = new CounterpartyChoiceDialog(stage, customer);
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = null;
                consignee = dlg.getSelectedCounterparty();
                tfRecipient.setText(consignee.getName());
            }
        }
    }
}
