/*
 * Drives an edit dialog for one tare line of a pick list, where the finish quantity is edited with
 * an integer spinner and the quality list is loaded for selection. init requests the quality list;
 * its answer fills the combo box and then falls through to fill the form from the item. OK posts a
 * copy once its quantity passes validation. Responses are routed in responseDone by request key,
 * and UI work is queued with Platform.runLater. oldItem keeps the last loaded or saved state, so
 * canBeClosed can ask before discarding edits.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetQualitiesListRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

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
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PickListTareItemEditController implements EditDialogController<PickListTareItem>, NetworkCallback<Object> {

    private final Logger logger = LoggerFactory.getLogger(PickListTareItemEditController.class);
    @FXML
    public TextField tfTareType;

    @FXML
    private IntegerSpinner spIntQuantity;

    @FXML
    private ComboBox<Quality> cbQuality;


    @FXML
    public Button bnSave;
    /**
     * Keys passed with each request and matched in responseDone to decide how the answer is
     * handled.
     */
    private static final String REQ_QUALITY_LIST = "quality_list";
    private static final String REQ_PICKLISTTAREITEM_SAVE = "picklisttareitem_save";

    /**
     * Created with a count of 1 in init and counted down once when the quality list arrives.
     */
    private CountDownLatch requestsToSent;

    private AbstractEditDialog stage;
    private PickListTareItem item;
    /**
     * Snapshot of the item as last shown or saved, compared in canBeClosed.
     */
    private PickListTareItem oldItem;


    /**
     * Read when the runnable queued in init runs, so setDisable has to be called before then to
     * take effect.
     */
    private boolean disable;

    public Stage getStage() {
        return stage;
    }
        public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public PickListTareItem getItem() {
        return item;
    }


    @Override
    public void init(PickListTareItem item, AbstractEditDialog stage) {
        this.item = item;
        this.stage = stage;

        // Only the quality list is requested; its answer also fills the form.
        GetQualitiesListRequest qreq = new GetQualitiesListRequest(this, REQ_QUALITY_LIST);
        requestsToSent = new CountDownLatch(1);
        qreq.makeRequest();

        Platform.runLater(() -> setAllowEdition(!disable));

    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        // Works on a copy so item stays untouched if validation or the request fails.
        PickListTareItem pickItem = new PickListTareItem(item);
        if (!doPreSaveItem(pickItem)) return;
        PostPickListTareItemRequest req = new PostPickListTareItemRequest(pickItem, this, REQ_PICKLISTTAREITEM_SAVE);
        req.makeRequest();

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
        // Copies the form values onto a copy of item and compares it with oldItem; only a
        // difference leads to the prompt, where YES allows closing.
        PickListTareItem pickItem = new PickListTareItem(item);
        setItemValues(pickItem);
        if (pickItem.equals(oldItem))
            return true;
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, item.getTareType() != null ? item.getTareType().toString() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    private void setItemValues(PickListTareItem pickItem) {

        // Only the finish quantity is copied from the form, so changing the quality alone does not
        // count as an unsaved change.
        pickItem.setFinishQuantity(spIntQuantity.getValue());

    }
    private  boolean doPreSaveItem(PickListTareItem pickItem){
        // A null or zero quantity is rejected with an error naming the finish quantity, and focus
        // goes back to the spinner.
        if (spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("picklistitem.finishquantity"));
            AlertDialog alert = new AlertDialog(stage,
                    Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spIntQuantity.requestFocus();
            return false;
        }
        setItemValues(pickItem);
        return true;
    }
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // No return here: the quality answer goes on to the form fill below, which is queued after
        // the combo items, so the selection finds them.
        if (reqKey.equals(REQ_QUALITY_LIST)) {
            List<Quality> qualityList = ((List<Quality>) resultInstance);
            Platform.runLater(() -> {
                for (int i = 0; i < qualityList.size(); i++) {
                    cbQuality.getItems().add(qualityList.get(i));
                }
            });
            logger.debug("Qualities loaded");
            requestsToSent.countDown();
        }
        // The spinner value is written into item itself and then snapshotted into oldItem, so the
        // form reads as unchanged; the result is set to OK before the queued update message and
        // close.
        if (REQ_PICKLISTTAREITEM_SAVE.equals(reqKey)) {
            setItemValues(item);
            oldItem = new PickListTareItem(item);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                stage.close();
            });
            return;
        }
        // Any other response fills the form from the item

        Platform.runLater(() -> {
            // With no item, a new one with a random id is created and the fields keep their
            // defaults.
            if (item != null) {
                if (item.getTareType() != null) {
                    stage.setMainTitleText(item.getTareType().toString());
                }
                tfTareType.setText(item.getTareType() != null ? item.getTareType().toString() : "");
                // A null finish quantity leaves the spinner's current value; the max set below
                // comes from the start quantity.
                if (item.getFinishQuantity() != null) {
                    spIntQuantity.getValueFactory().setValue(item.getFinishQuantity().intValue());
                }
                ((SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory()).setMax(item.getStartQuantity());
                spIntQuantity.setVisible(true);
                cbQuality.getSelectionModel().select(item.getQuality());
            } else {
                item = new PickListTareItem();
                item.setId(UUID.randomUUID());
            }
            // Snapshot taken after the fields are set, so canBeClosed starts from the loaded
            // state.
            oldItem = new PickListTareItem(item);
        });



    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message should be a JSON ServerResponse. Text that is not JSON is shown
            // as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            // The translated text is used as a format pattern with the data as its argument; if
            // formatting throws, the plain translation is shown.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            // Uses the localized message, then the raw message, and the unknown-server-error text
            // only when both are null.
            msg = error.getLocalizedMessage() == null && error.getMessage() == null ? Translation.translate("error.server.unknown") : (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage,
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Only the spinner and the save button are affected; the quality box stays editable.
     */
    public void setAllowEdition(boolean allow) {
        spIntQuantity.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
