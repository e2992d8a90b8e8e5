/*
 * Drives a JavaFX dialog that edits one tare line of an order document, made of a tare type picked
 * from a combo box and an integer quantity. init stores the tare and dialog and requests the tare
 * type list. responseDone fills the combo and, on the FX thread, seeds the fields once and
 * snapshots the starting state into oldOrderTare. handleOk validates the input, writes it back
 * into orderTare and closes with OK. handleCancel closes without asking only when a copy built
 * from the fields equals that snapshot, and failed requests show an error alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderTareEditController implements EditDialogController<OrderTare>, NetworkCallback<Object> {

    /**
     * Key sent with the tare type request and matched in responseDone to route the answer.
     */
    private final String REQ_TARE_TYPE_LIST = "tare_type_list";

    private final Logger logger = LoggerFactory.getLogger(DocOrderTareEditController.class);

    private AbstractEditDialog stage;

    @FXML
    public ComboBox<TareType> cmbType;

    @FXML
    public IntegerSpinner spIntQuantity;

    @FXML
    public Button bnSave;

    private OrderTare orderTare;

    private OrderTare oldOrderTare;

    private List<OrderTare> docOrderTareList;

    /**
     * One-count latch released when the tare type list arrives, so the await in responseDone
     * returns at once after that response.
     */
    private CountDownLatch requestsToSent;

    /**
     * Set inside the FX-thread block of responseDone so that field seeding and the oldOrderTare
     * snapshot happen only on the first response.
     */
    private volatile boolean initialized = false;

    /**
     * Read in init to choose read-only mode, so it must be set before init is called.
     */
    private boolean disable;

    public Stage getStage() {
        return stage;
    }

    public void setDocOrderTareList(List<OrderTare> docOrderTareList) {
        this.docOrderTareList = docOrderTareList;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public OrderTare getOrderTare() {
        return orderTare;
    }

    @Override
    public void init(OrderTare orderTare, AbstractEditDialog stage) {
        this.orderTare = orderTare;
        this.stage     = stage;

        GetTareTypeListRequest req = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        // The latch is created before makeRequest so that the callback never finds it null, even
        // if it runs straight away.
        requestsToSent = new CountDownLatch(1);

        req.makeRequest();
        // Deferred to the FX thread; when disable is true, both inputs are disabled and the save
        // button is hidden.
        Platform.runLater(() -> setAllowEdition(!disable));
    }

    /**
     * Skips the entry whose id matches the edited tare, so re-saving a line with its own type
     * passes. If another line already uses the chosen type id, an error is shown and false is
     * returned. This relies on validateInput having rejected a null type first, and on
     * docOrderTareList having been set.
     */
    private boolean checkOrderTare() {
        TareType tareType = cmbType.getValue();
        for (OrderTare ot : docOrderTareList) {
            if (ot.getId().equals(orderTare.getId())) {
                continue;
            }
            if (Objects.equals(ot.getTareType().getId(), tareType.getId())) {
                String msg = Translation.translate("error.notunique.taretype.docorder");
                AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }

        return true;
    }

    /**
     * Checks run in order (type, quantity, uniqueness) and stop at the first failure. Values are
     * copied into orderTare only after all checks pass, so a rejected save leaves it unchanged.
     */
    private boolean validateInput() {
        if (cmbType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("ordertare.taretype"));
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cmbType.requestFocus();
            return false;
        }
        if (spIntQuantity.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("ordertare.quantity"));
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spIntQuantity.requestFocus();
            return false;
        }

        if (!checkOrderTare()) {
            return false;
        }

        setOrderTareValues(orderTare);

        return true;
    }

    private void setOrderTareValues(OrderTare ot) {
        ot.setTareType(cmbType.getValue());
        ot.setQuantity(spIntQuantity.getValue());
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!validateInput()) {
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

    @Override
    public boolean canBeClosed() {
        // Builds a copy from the current fields so that checking for edits does not modify
        // orderTare, then compares it with the snapshot taken at load.
        OrderTare ot = new OrderTare(orderTare);
        setOrderTareValues(ot);

        if (ot.equals(oldOrderTare)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        // The prompt is formatted with the chosen tare type, or with an empty string when none is
        // selected.
        String msg = String.format(fmt, (ot.getTareType() != null ? ot.getTareType() : ""));
        AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        // Only an explicit YES permits closing; any other answer keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (REQ_TARE_TYPE_LIST.equals(reqKey)) {

            // Unchecked cast, because this request key is expected to deliver a list of tare
            // types.
            List<TareType> lst = (List<TareType>) resultInstance;
            ObservableList<TareType> rows = FXCollections.observableArrayList(lst);
            Platform.runLater(() -> cmbType.setItems(rows));

            requestsToSent.countDown();
        }

        try {
            // For the tare type response the count is already zero, so this returns immediately;
            // other keys wait up to 15 seconds.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            if (!initialized) {
                initialized = true;
                // An existing tare fills both inputs. A new tare gets a random UUID and the
                // default quantity, and its type stays empty until the user picks one.
                if (orderTare != null) {
                    cmbType.getSelectionModel().select(orderTare.getTareType());
                    spIntQuantity.getValueFactory().setValue(orderTare.getQuantity());
                } else {
                    orderTare = new OrderTare();
                    orderTare.setId(UUID.randomUUID());
                    orderTare.setQuantity(OrderTare.ORDER_TARE_QUANTITY_DEFAULT);
                    spIntQuantity.getValueFactory().setValue(orderTare.getQuantity());
                }
                // The snapshot is taken after seeding, so an untouched dialog counts as unchanged
                // in canBeClosed.
                oldOrderTare = new OrderTare(orderTare);
            }
        });


    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // Tries to read the error text as a JSON server response; if parsing fails, resp stays
            // null and the raw message is used below.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response body; fall back to the raw error message below
            logger.warn("Unable to parse error response", e);
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated key is used as a format string with the response data; if
                    // formatting throws, the plain translated text is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Prefers the localized message, then the plain one, and falls back to a generic
            // server error when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
            }
        }

        final String finalMsg = msg;

        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    /**
     * Editable state and save button visibility always switch together, so a read-only dialog
     * offers no way to save.
     */
    public void setAllowEdition(boolean allow) {
        cmbType.setDisable(!allow);
        spIntQuantity.setDisable(!allow);
        bnSave.setVisible(allow);
    }

}
