/*
 * Drives an edit dialog for one pick-list line. It loads the quality choices, fills the form from
 * the item once that answer arrives, then loads the product's series, and on OK it posts an edited
 * copy to the server. Every network answer comes back through responseDone or responseError, keyed
 * by the request constants, and all UI changes are queued with Platform.runLater. The product's
 * unit type decides which quantity spinner is live, and the form fill, setItemValues and
 * doPreSaveItem all follow that same split. oldItem holds the last loaded or saved state, and
 * canBeClosed compares against it to decide whether to ask before closing.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetQualitiesListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSeriesListForProductRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PickListItemEditController implements EditDialogController<PickListItem>, NetworkCallback<Object> {

    private final Logger logger = LoggerFactory.getLogger(PickListItemEditController.class);
    @FXML
    public TextField tfProduct;
    @FXML
    public TextField tfProductArticuleNumber;
    @FXML
    public TextField tfProductUnit;
    @FXML
    public TextFieldLimited tfBatch;
    @FXML
    public Label lQuantity;
    @FXML
    public DoubleSpinner spQuantity;
    @FXML
    private IntegerSpinner spIntQuantity;

    @FXML
    private ComboBox<Quality> cbQuality;
    @FXML
    private ComboBox<Series> cbSeries;

    @FXML
    private DatePicker dpManufactureDate;
    @FXML
    private DatePicker dpExpirationDate;

    @FXML
    public Button bnSave;
    /**
     * Keys passed with each request and matched in responseDone to decide how the answer is
     * handled.
     */
    private static final String REQ_QUALITY_LIST = "quality_list";
    private static final String REQ_SERIES_PRODUCT_LIST = "series_product_list";
    private static final String REQ_PICKLISTITEM_SAVE = "picklistitem_save";

    /**
     * Created with a count of 1 in init and counted down once when the quality list arrives.
     */
    private CountDownLatch requestsToSent;

    private AbstractEditDialog stage;
    private PickListItem item;
    /**
     * Snapshot of the item as last shown or saved; canBeClosed treats the form as unchanged when a
     * form-filled copy equals it.
     */
    private PickListItem oldItem;
    /**
     * Copy sent by handleOk; it becomes item only when the save answer arrives, so a failed save
     * leaves item as it was.
     */
    private PickListItem pendingItem;

    private Product product;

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

    public PickListItem getItem() {
        return item;
    }

    private void loadSeries(UUID productId){
        GetSeriesListForProductRequest req = new GetSeriesListForProductRequest(productId, this, REQ_SERIES_PRODUCT_LIST);
        req.makeRequest();
    }
    @Override
    public void init(PickListItem item, AbstractEditDialog stage) {
        this.item = item;
        this.stage = stage;
        tfBatch.setMaxlength(30);

        // Only the quality list is requested here; its answer also triggers the form fill and,
        // from there, the series load.
        GetQualitiesListRequest qreq = new GetQualitiesListRequest(this, REQ_QUALITY_LIST);
        requestsToSent = new CountDownLatch(1);
        qreq.makeRequest();

        Platform.runLater(() -> setAllowEdition(!disable));

    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        // Works on a copy so the dialog's item stays untouched if validation or the request fails.
        PickListItem pickItem = new PickListItem(item);
        if (!doPreSaveItem(pickItem)) return;
        pendingItem = pickItem;
        PostPickListItemRequest req = new PostPickListItemRequest(pickItem, this, REQ_PICKLISTITEM_SAVE);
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
        // The form values go into the copy, so any unsaved change asks before closing.
        PickListItem pickItem = new PickListItem(item);
        setItemValues(pickItem);
        if (pickItem.equals(oldItem))
            return true;
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, item.getProductName() != null ? item.getProductName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only YES allows closing; NO keeps the dialog open with its edits.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    // Unit types 2 and 3 use the fractional spinner (2 sets the weight, 3 the quantity)
    private void setItemValues(PickListItem pickItem) {

        // Example: unit type 1 with the integer spinner at 5 sets finish quantity 5.0, while type
        // 2 with the double spinner at 2.5 sets finish weight 2.5 and leaves finish quantity as
        // copied from item. A missing product or unit is handled like an integer unit.
        if (product==null||product.getUnit()==null||(product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
            pickItem.setFinishQuantity(spIntQuantity.getValue().doubleValue());
        } else {
            if (product.getUnit().getUnitType() == 2)
                pickItem.setFinishWeight(spQuantity.getValue());
            if (product.getUnit().getUnitType() == 3)
                pickItem.setFinishQuantity(spQuantity.getValue());
        }
        // An empty batch field is stored as null, the same as an item with no batch.
        pickItem.setBatch(tfBatch.getText() == null || tfBatch.getText().isEmpty() ? null : tfBatch.getText());
        pickItem.setQuality(cbQuality.getValue());
        pickItem.setSeries(cbSeries.getValue());
        pickItem.setManufactureDate(dpManufactureDate.getValue());
        pickItem.setExpirationDate(dpExpirationDate.getValue());
    }
    private  boolean doPreSaveItem(PickListItem pickItem){
        // Checks the same spinner that setItemValues will read; a null or zero value shows an
        // error naming the quantity label, returns focus to that spinner and copies nothing.
        if (product != null && product.getUnit() != null && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)){
            if (spQuantity.getValue() == null || spQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), lQuantity.getText());
                AlertDialog alert = new AlertDialog(stage,
                        Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        }else {
            if (spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), lQuantity.getText());
                AlertDialog alert = new AlertDialog(stage,
                        Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        }
        // Values are copied into the copy only after the check passes.
        setItemValues(pickItem);
        return true;
    }
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // This branch does not return, so a quality answer goes on to the form fill below;
        // runLater tasks run in order, so the qualities are in the combo box before the fill
        // selects the item's quality.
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
        // Answer to the loadSeries call made at the end of the form fill; the items are queued
        // before the selection, so the item's series is already in the list when it is selected.
        if (reqKey.equals(REQ_SERIES_PRODUCT_LIST)) {
            List<Series> seriesList = ((List<Series>) resultInstance);
            Platform.runLater(() -> {
                for (int i = 0; i < seriesList.size(); i++) {
                    cbSeries.getItems().add(seriesList.get(i));
                }
            });
            logger.debug("Series loaded");
            Platform.runLater(() -> {
                if (item != null) {
                    cbSeries.getSelectionModel().select(item.getSeries());
                }
            });
            return;
        }
        // item and oldItem take the posted copy, so a later close check sees no change; the result
        // is set to OK before the update message is sent and the dialog closes on the FX thread.
        if (REQ_PICKLISTITEM_SAVE.equals(reqKey)) {
            item = pendingItem;
            oldItem = new PickListItem(item);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                stage.close();
            });
            return;
        }
        // Any other response fills the form from the item

        Platform.runLater(() -> {
            // With no item, a fresh one with a random id is created instead and the fields keep
            // their defaults.
            if (item != null) {
                if (item.getProductName() != null) {
                    stage.setMainTitleText(item.getProductName());
                }
                product = item.getProduct();
                tfProduct.setText(product != null && product.getProductName() != null ? product.getProductName() : "");
                tfProductArticuleNumber.setText(product != null && product.getArticleNumber() != null ? product.getArticleNumber() : "");
                tfProductUnit.setText(product != null && product.getUnit() != null && product.getUnit().getUnitName() != null ? product.getUnit().getUnitName() : "");
                // Unit types 2 and 3 show the fractional spinner and hide the integer one; the
                // label key follows the type.
                if (product!=null && product.getUnit() != null && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
                    lQuantity.setText(Translation.translate(product.getUnit().getUnitType() == 2 ? "picklistitem.finishweight" : "picklistitem.finishquantity"));
                    SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                    if (product.getUnit().getUnitType() == 2) {
                        spQuantity.getValueFactory().setValue(item.getFinishWeight());
                        // Upper bound comes from the start weight through the product's
                        // getValuePlusDelta; type 3 does the same with the start quantity.
                        valueFactory.setMax(item.getProduct().getValuePlusDelta(item.getStartWeight()));
                    }
                    if (product.getUnit().getUnitType() == 3) {
                        spQuantity.getValueFactory().setValue(item.getFinishQuantity());
                        valueFactory.setMax(item.getProduct().getValuePlusDelta(item.getStartQuantity()));
                    }
                    spQuantity.setVisible(true);
                    spIntQuantity.setVisible(false);
                } else {
                    lQuantity.setText(Translation.translate("picklistitem.finishquantity"));
                    // A null finish quantity leaves the spinner's current value; the max below is
                    // the start quantity truncated by intValue, so 7.9 allows at most 7.
                    if (item.getFinishQuantity() != null) {
                        spIntQuantity.getValueFactory().setValue(item.getFinishQuantity().intValue());
                    }
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory()).setMax(item.getStartQuantity().intValue());
                    spQuantity.setVisible(false);
                    spIntQuantity.setVisible(true);
                }
                tfBatch.setText(item.getBatch() != null ? item.getBatch() : "");

                cbQuality.getSelectionModel().select(item.getQuality());
                dpManufactureDate.setValue(item.getManufactureDate());
                dpExpirationDate.setValue(item.getExpirationDate());
            } else {
                item = new PickListItem();
                item.setId(UUID.randomUUID());
            }
            // Snapshot taken after the fields are set, so canBeClosed starts from the loaded
            // state; series are requested only once a product is known.
            oldItem = new PickListItem(item);
            if (product != null)
                loadSeries(product.getId());
        });

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Errors are only reported in an alert; item, pendingItem and the dialog stay as they
        // were.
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
            if (resp.getData() != null) {
                try {
                    // The translated text is used as a format pattern with the data as its
                    // argument; if formatting throws, the plain translation is shown.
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
     * Only the quantity spinners and the save button are affected; the other fields stay editable.
     */
    public void setAllowEdition(boolean allow) {
        spQuantity.setDisable(!allow);
        spIntQuantity.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
