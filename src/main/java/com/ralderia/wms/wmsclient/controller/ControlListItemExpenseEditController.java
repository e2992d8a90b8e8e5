/*
 * Backs a dialog that edits or creates one control-list line: a product, a quantity, a batch, a
 * series, a quality and manufacture and expiration dates. init wires the date listeners and
 * requests the quality list. When that list arrives, responseDone fills the form from the item, or
 * builds a new item, snapshots it into oldItem and requests the product's series. The OK, cancel
 * and product-choice handlers then check the form, copy it into the item or compare it with the
 * snapshot. Network callbacks hand UI work to the FX thread with Platform.runLater.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetQualityDefectListRequest;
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
 * Acts both as the dialog's controller and as the callback for its two server requests; the two
 * replies are told apart by the request keys below.
 */
public class ControlListItemExpenseEditController implements EditDialogController<ControlListItem>, NetworkCallback<Object> {
    private static final Logger logger = LoggerFactory.getLogger(ControlListItemExpenseEditController.class);
    private static final String REQ_QUALITY_DEFECT_LIST = "quality_defect_list";
    private static final String REQ_SERIES_PRODUCT_LIST = "series_product_list";
    @FXML
    private TextField tfProduct;
    @FXML
    private TextField tfProductArticuleNumber;
    @FXML
    private TextField tfProductUnit;
    @FXML
    private TextFieldLimited tfBatch;
    @FXML
    private DoubleSpinner spQuantity;
    @FXML
    private IntegerSpinner spIntQuantity;
    @FXML
    private ComboBox<Quality> cbQuality;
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
    /**
     * Set to one in init and counted down once the quality list has been received.
     */
    private CountDownLatch requestsToSent;
    private AbstractEditDialog stage;
    /**
     * item is the line being edited and receives the form values on a successful save; oldItem is
     * a copy taken right after the form is filled, used to detect unsaved changes.
     */
    private ControlListItem item, oldItem;
    /**
     * Lines already in the assignment's control list; stays null when the assignment has none, and
     * checkItems then accepts any combination.
     */
    private List<ControlListItem> itemsList;
    private Assignment assignment;
    private Product product;
    /**
     * When true, a quality is required, the product cannot be changed and, unless detailParent is
     * set, batch, series and dates are read-only.
     */
    private boolean defect;
    private boolean detailParent = false;

    /**
     * Turns a manufacture date into an eight-character batch (day, month, four-digit year), well
     * within the 30-character batch limit set in init.
     */
    private DateTimeFormatter batchDateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");

    public ControlListItemExpenseEditController() {
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before the first server reply arrives, because a new item takes its start and
     * finish entities from this assignment.
     */
    public void setAssignment(Assignment as) {
        this.assignment = as;
        if(as.getControlList() != null)
            this.itemsList = as.getControlList().getItems();
    }

    public void setItem(ControlListItem item) {
        this.item = item;
    }

    public void setDefect(boolean val) { this.defect = val; }
    public void setDetailParent(boolean val) { this.detailParent = val; }

    public ControlListItem getItem() {
        return item;
    }

    /**
     * Clears the series choices at once so no entry from an earlier product stays selectable while
     * the request is in flight.
     */
    private void loadSeries(UUID productId){
        cbSeries.getItems().clear();
        GetSeriesListForProductRequest req = new GetSeriesListForProductRequest(productId, this, REQ_SERIES_PRODUCT_LIST);
        req.makeRequest();
    }

    /**
     * Expects the FXML controls to be injected already. The listeners are attached before any
     * value is loaded, so the values later set in responseDone also pass through them.
     */
    @Override
    public void init(ControlListItem el, AbstractEditDialog adlg) {
        this.item = el;
        this.stage = adlg;
        tfBatch.setMaxlength(30);
        // Clearing the manufacture date also clears a batch that was only derived from it; setting
        // it derives the batch and the expiration date. For example, with a storage period of 30,
        // manufacture day D gives expiration D+30.
        dpManufactureDate.valueProperty().addListener((ov, oldValue, newValue) ->
        {
            if (newValue == null) {
                dpManufactureDate.setPromptText("");
                if (product != null && !product.isPartyAccounting()) {
                    tfBatch.setText("");
                }
            } else {

                if (product != null && !product.isPartyAccounting()) {
                    String batch = newValue.format(batchDateTimeFormatter);
                    tfBatch.setText(batch);
                }
                LocalDate date;
                // A null or zero storage period leaves the expiration date untouched, so both
                // dates can then be entered independently.
                if(product != null && product.getStoragePeriod() != null && product.getStoragePeriod() != 0) {
                    date = newValue.plusDays(product.getStoragePeriod());
                    dpExpirationDate.setValue(date);
                }
            }

        });

        // The inverse of the manufacture listener: expiration E gives manufacture E minus the
        // period. The two listeners do not loop, because the recomputed partner date equals the
        // value already shown and so fires no further change.
        dpExpirationDate.valueProperty().addListener((ov, oldValue, newValue) ->
        {
            if (newValue == null) {
                dpExpirationDate.setPromptText("");
            } else {
                LocalDate date;
                if(product != null && product.getStoragePeriod() != null && product.getStoragePeriod() != 0) {
                    date = newValue.minusDays(product.getStoragePeriod());
                    dpManufactureDate.setValue(date);
                }
            }
        });

        // The product is taken from the item early so that setAllowEdition, queued below, can
        // already enable or disable the fields.
        if (item != null) {
            product = item.getFinishProduct();
        }

        // Filling the form waits for this reply: responseDone handles it and then falls through to
        // the block that loads the item.
        GetQualityDefectListRequest qreq = new GetQualityDefectListRequest(this, REQ_QUALITY_DEFECT_LIST);
        requestsToSent = new CountDownLatch(1);
        qreq.makeRequest();


        Platform.runLater(() -> {
            setAllowEdition();
        });

    }

    /**
     * On a validation failure the dialog stays open; on success the item already holds the form
     * values when the result is set.
     */
    @Override
    public void handleOk(ActionEvent event) {
        if (doPreSaveItem() == false){
            return;
        }
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent event) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Applies the current form to a copy of the item rather than to the item itself, so cancelling
     * never changes the item. An unchanged form closes without asking.
     */
    @Override
    public boolean canBeClosed() {
        ControlListItem oi = new ControlListItem(item);
        setItemValues(oi);
        if (oi.equals(oldItem)) {
            return true;
        }
        String msg;
        String fmt = Translation.translate("confirm.closeunsaved");
        msg = String.format(fmt, product != null ? product.getProductName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only an explicit YES allows closing; NO keeps the dialog and the entered values.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        else return false;
    }

    /**
     * Unit types 2 and 3 read the decimal spinner: type 2 writes the weight and type 3 the
     * quantity. Any other type, or a missing product or unit, writes the integer spinner as a
     * quantity.
     */
    private void setItemValues(ControlListItem item) {
        item.setFinishProduct(product);

        if (product == null || product.getUnit() == null || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
            item.setFinishQuantity((double)spIntQuantity.getValue());
        } else {

            if (product.getUnit().getUnitType() == 2)
                item.setFinishWeight(spQuantity.getValue());
            if (product.getUnit().getUnitType() == 3)
                item.setFinishQuantity(spQuantity.getValue());
        }

        // An empty batch is stored as null, so a blank field and an unset batch compare the same.
        if (tfBatch.getText() == null || tfBatch.getText().equals(""))
            item.setFinishBatch(null);
        else
            item.setFinishBatch(tfBatch.getText());
        item.setFinishSeries(cbSeries.getSelectionModel().getSelectedItem());
        item.setFinishQuality(cbQuality.getSelectionModel().getSelectedItem());
        item.setFinishExpirationDate(dpExpirationDate.getValue());
        item.setFinishManufactureDate(dpManufactureDate.getValue());
    }

    /**
     * Rejects the form when another line of the same product already has the same attributes.
     * Relies on doPreSaveItem having made sure that product is not null.
     */
    private boolean checkItems() {
        String batch = tfBatch.getText();
        Series series = cbSeries.getSelectionModel().getSelectedItem();
        Quality quality = cbQuality.getSelectionModel().getSelectedItem();
        LocalDate mdate = dpManufactureDate.getValue();
        LocalDate edate = dpExpirationDate.getValue();
        if (itemsList == null) return true;

        for (ControlListItem cli : itemsList) {
            // A regular line must match exactly: batches both blank or equal, series and quality
            // both null or with the same id, and equal dates. A detail parent matches when each
            // batch, series or date it has filled in is equal; quality still has to match exactly.
            if(!cli.getId().equals(item.getId())
                    && Objects.equals(cli.getFinishProduct().getId(), product.getId())
                    && ((!cli.isPickListItemDetailParent()
                    && ((StringUtils.isBlank(batch) && StringUtils.isBlank(cli.getFinishBatch())) || Objects.equals(batch, cli.getFinishBatch()))
                    && ((series == null && cli.getFinishSeries() == null) || (series != null && cli.getFinishSeries() != null && Objects.equals(series.getId(), cli.getFinishSeries().getId())))
                    && ((quality == null && cli.getFinishQuality() == null) || (quality != null && cli.getFinishQuality() != null && Objects.equals(quality.getId(), cli.getFinishQuality().getId())))
                    && Objects.equals(edate, cli.getFinishExpirationDate())
                    && Objects.equals(mdate, cli.getFinishManufactureDate()))
                    // a detail parent only constrains the batch, series and dates it has filled in
                    || (cli.isPickListItemDetailParent()
                    && (StringUtils.isBlank(cli.getFinishBatch()) || Objects.equals(batch, cli.getFinishBatch()))
                    && (cli.getFinishSeries() == null || (series != null && Objects.equals(series.getId(), cli.getFinishSeries().getId())))
                    && ((quality == null && cli.getFinishQuality() == null) || (quality != null && cli.getFinishQuality() != null && Objects.equals(quality.getId(), cli.getFinishQuality().getId())))
                    && (cli.getFinishExpirationDate() == null || (edate != null && Objects.equals(edate, cli.getFinishExpirationDate())))
                    && (cli.getFinishManufactureDate() == null || (mdate != null && Objects.equals(mdate, cli.getFinishManufactureDate())))))
            ) {
                String msg = Translation.translate("error.notunique.controllistitem.product");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }
        return true;
    }

    /**
     * The checks run in a fixed order and stop at the first failure, which shows one alert and
     * focuses the offending control. The item is written only after every check has passed, so a
     * rejected save leaves it untouched.
     */
    private boolean doPreSaveItem() {
        if (product == null) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("controllistitem.product"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // The spinner that is checked follows the same unit-type rule as setItemValues, so zero in
        // the hidden spinner never blocks a save.
        if (product.getUnit() == null || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
            if (spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("picklistitem.control.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        } else {
            if (spQuantity.getValue() == null || spQuantity.getValue() == 0.0) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("picklistitem.control.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        }
        if (product.isPartyAccounting() && (tfBatch.getText() == null || tfBatch.getText().equals(""))) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("controllistitem.batch"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfBatch.requestFocus();
            return false;
        }
        // Expiration control requires both dates, even though the listeners usually fill one from
        // the other.
        if (product.isControlOfExpirationDates()) {
            if (dpManufactureDate.getValue() == null) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("controllistitem.manufacturedate"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                dpManufactureDate.requestFocus();
                return false;
            }
            if (dpExpirationDate.getValue() == null) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("controllistitem.expirationdate"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                dpExpirationDate.requestFocus();
                return false;
            }
        }
        if (defect && cbQuality.getValue() == null) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("controllistitem.quality"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbQuality.requestFocus();
            return false;
        }
        // Duplicate detection comes last because it assumes a product is present.
        if(!checkItems()) {
            return false;
        }

        setItemValues(item);
        return true;
    }

    /**
     * Called for each finished request. Any key other than the series key reaches the form-filling
     * block at the end, after its own branch has run.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_QUALITY_DEFECT_LIST)) {
            List<Quality> qualityList = (List<Quality>) resultInstance;
            // This fill is queued before the form-filling task below, so the item's saved quality
            // is already in the list when it is selected.
            Platform.runLater(() -> {
                for (int i = 0; i < qualityList.size(); i++) {
                    cbQuality.getItems().add(qualityList.get(i));
                }
            });
            logger.debug("Qualities loaded");
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_SERIES_PRODUCT_LIST)) {
            List<Series> seriesList = (List<Series>) resultInstance;
            logger.debug("Series loaded");
            // The items are added on the FX thread before the selection, so the saved series is
            // present in the list when it is selected.
            Platform.runLater(() -> {
                // Cleared again on the FX thread because the list may have been refilled between
                // the request and this reply.
                cbSeries.getItems().clear();
                for (int i = 0; i < seriesList.size(); i++) {
                    cbSeries.getItems().add(seriesList.get(i));
                }
                if(item != null){
                    cbSeries.getSelectionModel().select(item.getFinishSeries());
                }
            });
            return;
        }

        // Runs after the quality reply. It either loads an existing item into the form or creates
        // a new one, and in both cases takes the unsaved-changes snapshot.
        Platform.runLater(() -> {
            if (item != null) {
                if (item.getProductName() != null)
                    stage.setMainTitleText(item.getProductName());
                product = item.getFinishProduct();
                tfProduct.setText(product != null && product.getProductName() != null ? product.getProductName() : "");
                tfProductArticuleNumber.setText(product != null && product.getArticleNumber() != null ? product.getArticleNumber() : "");
                tfProductUnit.setText(product != null && product.getUnit() != null && product.getUnit().getUnitName() != null ? product.getUnit().getUnitName() : "");
                // Shows only the spinner that setItemValues will read for this unit type; the
                // integer spinner takes the quantity truncated with intValue.
                if (product == null || product.getUnit() == null || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
                    if (item.getFinishQuantity() != null)
                        spIntQuantity.getValueFactory().setValue(item.getFinishQuantity().intValue());
                    else spIntQuantity.getValueFactory().setValue(0);
                    spQuantity.setVisible(false);
                    spIntQuantity.setVisible(true);
                } else {
                    if (product.getUnit().getUnitType() == 2) {
                        if (item.getFinishWeight() != null)
                            spQuantity.getValueFactory().setValue(item.getFinishWeight());
                        else
                            spQuantity.getValueFactory().setValue(0.0);
                    }
                    if (product.getUnit().getUnitType() == 3) {
                        if (item.getFinishQuantity() != null)
                            spQuantity.getValueFactory().setValue(item.getFinishQuantity());
                        else
                            spQuantity.getValueFactory().setValue(0.0);
                    }
                    spQuantity.setVisible(true);
                    spIntQuantity.setVisible(false);
                }
                tfBatch.setText(item.getFinishBatch() != null ? item.getFinishBatch() : "");
                cbQuality.getSelectionModel().select(item.getFinishQuality());
                // In defect mode a quality list with exactly one entry is preselected when the
                // item has none.
                if (defect && cbQuality.getValue() == null && cbQuality.getItems().size() == 1) {
                    cbQuality.getSelectionModel().select(cbQuality.getItems().get(0));
                }
                // Because the date listeners are active, these two setters also recompute the
                // partner date and, for products without party accounting, rewrite the batch from
                // the manufacture date.
                dpExpirationDate.setValue(item.getFinishExpirationDate());
                dpManufactureDate.setValue(item.getFinishManufactureDate());
            } else {
                // A new line gets a random id so checkItems can tell it apart from the existing
                // lines; its entities come from the assignment.
                item = new ControlListItem();
                item.setId(UUID.randomUUID());
                item.setStartEntity(assignment.getStartEntity());
                item.setFinishEntity(assignment.getFinishEntity());
                item.setFullEntity(false);
            }
            // Taken after the form has been filled, so canBeClosed reports only changes made by
            // the user afterwards.
            oldItem = new ControlListItem(item);

            if (product != null)
                loadSeries(product.getId());
        });
    }

    /**
     * Resets the form for a newly chosen product. Setting both dates to null passes through the
     * listeners, which clear their prompt texts.
     */
    private void setProductParams(Product p) {
        tfProduct.setText(p != null && p.getProductName() != null ? p.getProductName() : "");
        tfProductArticuleNumber.setText(p.getArticleNumber() != null ? p.getArticleNumber() : "");
        tfProductUnit.setText(p.getUnit() != null && p.getUnit().getUnitName() != null ? p.getUnit().getUnitName() : "");
        if (p.getUnit() == null || (p.getUnit().getUnitType() != 2 && p.getUnit().getUnitType() != 3)) {
            spQuantity.setVisible(false);
            spIntQuantity.setVisible(true);
        } else {
            spQuantity.setVisible(true);
            spIntQuantity.setVisible(false);
        }
        tfBatch.setText("");
        dpExpirationDate.setValue(null);
        dpManufactureDate.setValue(null);

        // The batch is editable when the product uses party accounting or expiration control. This
        // matches setAllowEdition, since the product button is only visible outside defect mode,
        // where editing is allowed.
        if (!product.isPartyAccounting() && !product.isControlOfExpirationDates()) {
            tfBatch.setDisable(true);
        } else {
            tfBatch.setDisable(false);
        }
        if (!product.isControlOfExpirationDates()) {
            dpExpirationDate.setDisable(true);
            dpManufactureDate.setDisable(true);
        } else {
            dpExpirationDate.setDisable(false);
            dpManufactureDate.setDisable(false);
        }

    }

    /**
     * Picking the same product again returns early, so the batch, dates and quantity already
     * entered are kept.
     */
    public void handleProductChoice() {

        StringBuilder sb = new StringBuilder();
        sb.append("P").append(",").append("S");
        ProductChoiceDialog dlg = new ProductChoiceDialog(stage, sb.toString(), null, null, null, true);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            if(product != null && product.getId().equals(dlg.getProduct().getId())) return;

            // A different product resets batch and dates and reloads the series; the quantity
            // spinners keep their values.
            product = dlg.getProduct();
            setProductParams(product);
            if (product != null)
                loadSeries(product.getId());

        }
    }

    /**
     * First tries to read the error message as a JSON server response, whose message key is
     * translated and formatted with its data. Otherwise the exception's own text is shown, or a
     * generic message when it has none.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        String msg;
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(),ServerResponse.class);
            } catch (JsonProcessingException e) {
                logger.debug("Error message is not a server response", e);
            }
        }
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // If formatting the translated text with the data throws, the unformatted
                    // translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else msg = Translation.translate(resp.getMessageKey());
        } else
        if (error.getLocalizedMessage() == null && error.getMessage() == null)
            msg = Translation.translate("error.server.unknown");
        else msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        // The message is copied into a final local so the lambda can capture it; the alert is
        // shown on the FX thread.
        final String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Editing is allowed outside defect mode, and also in defect mode for a detail parent. Without
     * a product, batch and dates stay disabled.
     */
    public void setAllowEdition() {
        boolean allow = !defect || detailParent;

        if (product != null && (product.isPartyAccounting() || product.isControlOfExpirationDates()) && allow) {
            tfBatch.setDisable(false);
        }
        else {
            tfBatch.setDisable(true);
        }

        // Series is the only field that depends on the allow flag alone, with no product
        // condition.
        cbSeries.setDisable(!allow);

        if(product != null && product.isControlOfExpirationDates() && allow) {
            dpExpirationDate.setDisable(false);
            dpManufactureDate.setDisable(false);
        } else {
            dpExpirationDate.setDisable(true);
            dpManufactureDate.setDisable(true);
        }
        // Depends only on defect, so a detail parent in defect mode can edit the fields but cannot
        // change the product.
        bnProductChoice.setVisible(!defect);
    }
}
