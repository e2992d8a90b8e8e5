/*
 * Edits one order item in a JavaFX dialog: its product, quantity, batch, series, and manufacture
 * and expiration dates. init copies the item into the controls, keeps a snapshot copy and requests
 * the product's series list, which responseDone then puts in the combo box on the application
 * thread. handleOk checks for a product, a nonzero quantity and no duplicate in the document's
 * item list, then writes the controls back into the item. handleCancel compares the controls
 * against the snapshot and asks before discarding changes. docOrderItemsList must be set before
 * saving, and disable before init's queued edit lock runs, as both are read there.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetSeriesListForProductRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ProductChoiceDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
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
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own network callback; the key sent with each request is how responseDone tells
 * which reply arrived.
 */
public class OrderItemExpenseEditController implements EditDialogController<OrderItem>, NetworkCallback<Object> {

    /**
     * Key sent with the series request and matched in responseDone; replies under any other key
     * are ignored there.
     */
    private static final String REQ_SERIES_PRODUCT_LIST = "series_product_list";

    private final Logger logger = LoggerFactory.getLogger(OrderItemExpenseEditController.class);

    @FXML
    public TextField tfProduct;
    @FXML
    public TextField tfProductArticuleNumber;
    @FXML
    public TextField tfProductUnit;
    @FXML
    public DoubleSpinner spQuantity;
    @FXML
    private IntegerSpinner spIntQuantity;
    @FXML
    private TextFieldLimited tfBatch;
    @FXML
    private ComboBox<Series> cbSeries;
    @FXML
    private DatePicker dpExpirationDate;
    @FXML
    private DatePicker dpManufactureDate;

    @FXML
    public Button bnSave;

    @FXML
    Button bnProductChoice;

    private CountDownLatch requestsToSent;
    /**
     * Dialog that owns this controller; it is the parent of every alert and is closed with an OK
     * or CANCEL result.
     */
    private AbstractEditDialog stage;

    public Stage getStage() {
        return stage;
    }

    /**
     * Item being edited; control values are written into it only after doPreSaveItem's checks
     * pass.
     */
    private OrderItem item;
    /**
     * Copy taken in init before any edit; canBeClosed compares against it with equals to detect
     * unsaved changes.
     */
    private OrderItem oldItem;
    /**
     * Other items of the same document, which checkItems searches for duplicates.
     */
    private List<OrderItem> docOrderItemsList;
    /**
     * Chosen product; it picks the quantity spinner, decides whether the date pickers are enabled
     * and supplies the storage period used by the date listeners.
     */
    private Product product;
    /**
     * When true, init's queued setAllowEdition(false) locks the editors, and handleProductChoice
     * keeps the date pickers disabled.
     */
    private boolean disable;

    public void setDocOrderItemsList(List<OrderItem> docOrderItemsList) {
        this.docOrderItemsList = docOrderItemsList;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public OrderItem getItem() {
        return item;
    }

    /**
     * Turns a manufacture date into batch text: day 5 of month 3 gives 0503 followed by the
     * four-digit year.
     */
    private DateTimeFormatter batchDateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");

    /**
     * The reply is handled in responseDone or responseError, recognised by
     * REQ_SERIES_PRODUCT_LIST.
     */
    private void loadSeries(UUID productId) {
        GetSeriesListForProductRequest req = new GetSeriesListForProductRequest(productId, this, REQ_SERIES_PRODUCT_LIST);
        req.makeRequest();
    }

    @Override
    public void init(OrderItem item, AbstractEditDialog stage) {
        this.item = item;
        this.stage = stage;

        tfBatch.setMaxlength(OrderItem.BATCH_MAX_LENGTH);

        if(item != null) {
            if(item.getProductName() != null) {
                stage.setMainTitleText(item.getProductName());
            }

            product = item.getProduct();

            tfProduct.setText(product != null && product.getProductName() != null ?
                    product.getProductName() : "");
            tfProductArticuleNumber.setText(product != null && product.getArticleNumber() != null ?
                    product.getArticleNumber() : "");
            tfProductUnit.setText(product != null && product.getUnit() != null &&
                    product.getUnit().getUnitName() != null ?
                    product.getUnit().getUnitName() : "");

            // unit types 2 and 3 use the fractional spinner, the rest the integer one
            if(product != null && product.getUnit() != null &&
                    (product.getUnit().getUnitType() == 2 ||
                    product.getUnit().getUnitType() == 3)) {

                if(product.getUnit().getUnitType() == 2) {
                    // Type 2 shows the item's weight and type 3 its quantity, both in the
                    // fractional spinner; setItemValues writes back to the same field by the same
                    // rule.
                    spQuantity.getValueFactory().setValue(item.getWeight());
                }

                if(product.getUnit().getUnitType() == 3) {
                    spQuantity.getValueFactory().setValue(item.getQuantity());
                }

                spQuantity.setVisible(true);
                spIntQuantity.setVisible(false);
            } else {
                // The stored quantity is cut to an int here, so 2.7 shows as 2.
                spIntQuantity.getValueFactory().setValue(item.getQuantity().intValue());
                spQuantity.setVisible(false);
                spIntQuantity.setVisible(true);
            }

            tfBatch.setText(item.getBatch() != null ? item.getBatch() : "");
            dpExpirationDate.setValue(item.getExpirationDate());
            dpManufactureDate.setValue(item.getManufactureDate());

            // Initial enable state only; the queued setAllowEdition call at the end of init sets
            // it again together with the edit lock.
            if(product != null && product.isControlOfExpirationDates()) {
                dpExpirationDate.setDisable(false);
                dpManufactureDate.setDisable(false);
            } else {
                dpExpirationDate.setDisable(true);
                dpManufactureDate.setDisable(true);
            }

        } else {
            // A null item starts a new record with a fresh random id, which lets checkItems skip
            // this item if it is in the document list.
            this.item = new OrderItem();
            this.item.setId(UUID.randomUUID());
        }

        // Snapshot of the item as received or created, before the user changes anything.
        oldItem = new OrderItem(this.item);

        if(product != null) {
            loadSeries(product.getId());
        }

        // manufacture date sets the batch and derives the expiration date from the storage period
        dpManufactureDate.valueProperty().addListener((ov, oldValue, newValue)->{
            // These listeners are attached after init has set both dates, so the loaded values do
            // not fire them. Clearing the manufacture date also empties the batch.
            if(newValue == null) {
                dpManufactureDate.setPromptText("");
                tfBatch.setText("");
                return;
            }
            // With a manufacture date of day 1 and a storage period of 30, expiration becomes day
            // 31; that fires the expiration listener, which computes day 1 again, and the chain
            // stops because change listeners are not told of an equal value.
            var batch = newValue.format(batchDateTimeFormatter);
            tfBatch.setText(batch);
            if(product != null && product.getStoragePeriod() != null) {
                var date = newValue.plusDays(product.getStoragePeriod().intValue());
                dpExpirationDate.setValue(date);
            }
        });

        // expiration date derives the manufacture date from the storage period
        dpExpirationDate.valueProperty().addListener((ov, oldValue, newValue)->{
            // Clearing the expiration date leaves the manufacture date and batch as they are.
            if(newValue == null) {
                dpExpirationDate.setPromptText("");
                return;
            }
            // Expiration day 31 with period 30 sets manufacture to day 1, and the manufacture
            // listener then rewrites the batch from that date.
            if(product != null && product.getStoragePeriod() != null) {
                var date = newValue.minusDays(product.getStoragePeriod().intValue());
                dpManufactureDate.setValue(date);
            }
        });

        // Queued with runLater, so it runs after init returns and a setDisable call made before
        // then still takes effect.
        Platform.runLater(()-> setAllowEdition(!disable));
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        // A failed check keeps the dialog open and leaves the item unchanged.
        if(!doPreSaveItem()) return;
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        // Closes only if nothing changed or the user agrees to discard the changes.
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public boolean canBeClosed() {
        // Control values go into a copy, so the comparison never alters the edited item.
        OrderItem oi = new OrderItem(item);
        setItemValues(oi);

        if(oi.equals(oldItem)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt,
                item.getProductName() != null ? item.getProductName() : "");

        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        // Only YES lets the dialog close.
        if(alert.getResult().equals(ButtonType.YES))
            return true;
        return false;
    }

    private void setItemValues(OrderItem oi) {
        // Mirrors init's spinner choice: type 2 writes weight, type 3 quantity, any other the
        // integer spinner value as a double, e.g. 4 becomes 4.0.
        oi.setProduct(product);

        if(product != null && product.getUnit() != null &&
                (product.getUnit().getUnitType() == 2 ||
                        product.getUnit().getUnitType() == 3)) {

            if(product.getUnit().getUnitType() == 2) {
                oi.setWeight(spQuantity.getValue());
            }

            if(product.getUnit().getUnitType() == 3) {
                oi.setQuantity(spQuantity.getValue());
            }
        } else {
            oi.setQuantity((double) spIntQuantity.getValue());
        }

        // An empty batch field is stored as null, not as an empty string.
        if(tfBatch.getText() != null && !tfBatch.getText().equals("")) {
            oi.setBatch(tfBatch.getText());
        } else {
            oi.setBatch(null);
        }

        // With nothing selected the series is stored as null.
        oi.setSeries(cbSeries.getSelectionModel().getSelectedItem());
        oi.setExpirationDate(dpExpirationDate.getValue());
        oi.setManufactureDate(dpManufactureDate.getValue());

    }

    /**
     * Shows an error and returns false when another item of the document duplicates this one;
     * returns true otherwise, including for an empty list.
     */
    private boolean checkItems() {
        String batch = tfBatch.getText();
        Series series = cbSeries.getSelectionModel().getSelectedItem();
        LocalDate mdate = dpManufactureDate.getValue();
        LocalDate edate = dpExpirationDate.getValue();
        for(OrderItem oi : docOrderItemsList) {
            // A match needs a different id, the same product id, batches both blank or equal,
            // series both absent or with equal ids, and equal expiration and manufacture dates; a
            // batch of spaces and a null batch count as the same.
            if(!oi.getId().equals(item.getId()) &&
                    Objects.equals(oi.getProduct().getId(), product.getId()) &&
                            (
                                (StringUtils.isBlank(batch) && StringUtils.isBlank(oi.getBatch())) ||
                                        Objects.equals(batch, oi.getBatch())
                            ) &&
                            (
                                    (series == null && oi.getSeries() == null) ||
                                            (series != null && oi.getSeries() != null &&
                                                Objects.equals(series.getId(), oi.getSeries().getId())
                                            )
                            ) &&
                            Objects.equals(edate, oi.getExpirationDate()) &&
                            Objects.equals(mdate, oi.getManufactureDate())
            ) {
                String msg = Translation.translate("error.notunique.orderitem.product");
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }
        return true;
    }

    private boolean doPreSaveItem() {

        // Checks run in the order product, quantity, uniqueness, and the first failure shows one
        // alert and stops.
        if(product == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("orderitem.product"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if(product.getUnit() != null && (product.getUnit().getUnitType() == 2 ||
                product.getUnit().getUnitType() == 3)) {
            // Zero counts as empty, so saving needs a nonzero quantity; focus moves to the spinner
            // in use.
            if (spQuantity.getValue() == null || spQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("orderitem.product.quantity"));
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        } else {
            if (spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("orderitem.product.quantity"));
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        }

        if(!checkItems()) {
            return false;
        }

        // Only reached after every check has passed.
        setItemValues(item);
        return true;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_SERIES_PRODUCT_LIST)) {

            // New series are appended to the combo box, which a product change has emptied.
            List<Series> seriesList = (List<Series>) resultInstance;
            logger.debug("Series loaded");
            // Filling and selection are queued on the JavaFX application thread. It picks the item's
            // own series from the list, matched by equals.
            Platform.runLater(()->{
                for(int i = 0; i < seriesList.size(); i++) {
                    cbSeries.getItems().add(seriesList.get(i));
                }
                if(item != null && cbSeries.getItems().contains(item.getSeries())) {
                    cbSeries.getSelectionModel().select(item.getSeries());
                }
            });
            return;
        }
    }

    /**
     * On OK the product is replaced, its labels and spinner choice are refreshed, both dates and
     * the series are cleared, and series are loaded for the new product; any other result changes
     * nothing.
     */
    public void handleProductChoice() {
        StringBuilder sb = new StringBuilder();
        sb.append("P").append(",").append("S");
        ProductChoiceDialog dlg = new ProductChoiceDialog(this.stage, sb.toString(),
                null, null,
                null,
                false);
        dlg.showAndWait();
        if(ButtonType.OK.equals(dlg.getResult())) {
            product = dlg.getProduct();
            tfProduct.setText(product.getProductName() != null ? product.getProductName() : "");
            tfProductArticuleNumber.setText(product.getArticleNumber() != null ?
                    product.getArticleNumber() : "");
            tfProductUnit.setText(product.getUnit() != null && product.getUnit().getUnitName() != null ?
                    product.getUnit().getUnitName() : "");

            // A product without a unit uses the integer spinner.
            if(product.getUnit() != null && (product.getUnit().getUnitType() == 2 ||
                    product.getUnit().getUnitType() == 3)) {
                spQuantity.setVisible(true);
                spIntQuantity.setVisible(false);
            } else {
                spQuantity.setVisible(false);
                spIntQuantity.setVisible(true);
            }

            // Clearing the manufacture date fires its listener, which also empties the batch
            // field.
            dpExpirationDate.setValue(null);
            dpManufactureDate.setValue(null);

            // Unlike init, this reads disable directly, since setAllowEdition is not called again
            // after a product change.
            if(product.isControlOfExpirationDates() && !disable) {
                dpExpirationDate.setDisable(false);
                dpManufactureDate.setDisable(false);
            } else {
                dpExpirationDate.setDisable(true);
                dpManufactureDate.setDisable(true);
            }

            // Emptied before the reload so that responseDone's append does not mix series of two
            // products.
            cbSeries.getSelectionModel().clearSelection();
            cbSeries.getItems().clear();
            loadSeries(product.getId());
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The exception message is expected to hold a JSON ServerResponse. A message that does
            // not parse leaves resp null.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;

        // With a parsed response the message key is translated and, when data is present,
        // formatted with it; if formatting throws, the plain translation is used.
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch(Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Without a parsed response the localized message comes first, then the raw message,
            // and a translated generic text when both are null.
            msg = error.getLocalizedMessage() == null && error.getMessage() == null ?
                    Translation.translate("error.server.unknown") :
                    error.getLocalizedMessage() != null ?
                            error.getLocalizedMessage() :
                            error.getMessage();
        }

        String finalMsg = msg;
        // The alert is queued on the application thread, whichever thread delivered the error.
        Platform.runLater(()-> {
            AlertDialog alert = new AlertDialog(stage,
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });

    }

    /**
     * Disables the editors and hides the save and product buttons when allow is false; the date
     * pickers are enabled only when editing is allowed and the product controls expiration dates.
     */
    public void setAllowEdition(boolean allow) {
        spQuantity.setDisable(!allow);
        spIntQuantity.setDisable(!allow);
        tfBatch.setDisable(!allow);
        cbSeries.setDisable(!allow);

        if(product != null && product.isControlOfExpirationDates() && allow) {
            dpExpirationDate.setDisable(false);
            dpManufactureDate.setDisable(false);
        } else {
            dpExpirationDate.setDisable(true);
            dpManufactureDate.setDisable(true);
        }
        bnSave.setVisible(allow);
        bnProductChoice.setVisible(allow);
    }
}
