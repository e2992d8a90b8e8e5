/*
 * Controls a dialog that edits one inventory control-list item: its finished product, quantity,
 * batch, series, quality, manufacture and expiration dates, and entity. init wires the date
 * listeners and starts the network requests. responseDone collects their results, and once the
 * CountDownLatch reaches zero it fills the form from the item, copies it as oldItem and loads the
 * product's series. handleOk validates through doPreSaveItem, which then writes the form into the
 * item, and either closes the dialog or first posts a newly created entity. canBeClosed compares
 * the current form against the oldItem copy to decide whether to ask before discarding changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeDefaultRequest;
import com.ralderia.wms.wmsclient.net.request.GetNextEntityCodeRequest;
import com.ralderia.wms.wmsclient.net.request.GetQualityDefectListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSeriesListForProductRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ProductChoiceDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
 * Acts as its own NetworkCallback: each request is given this controller plus one of the REQ_
 * keys, and responseDone and responseError branch on that key.
 */
public class ControlListItemInventoryEditController implements EditDialogController<ControlListItem>, NetworkCallback<Object> {
    /**
     * Request keys that tag each network call so responseDone can tell which result arrived; they
     * only need to differ from each other.
     */
    private static final String REQ_QUALITY_DEFECT_LIST = "quality_defect_list";
    private static final String REQ_SERIES_PRODUCT_LIST = "series_product_list";
    private static final String REQ_ENTITY_NEXT_CODE = "entity_next_code";
    private final String REQ_ENTITY_TYPE_DEFAULT = "entity_type_default";
    private final String REQ_ENTITY_SAVE = "entity_save";

    private final Logger logger = LoggerFactory.getLogger(ControlListItemInventoryEditController.class);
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
    private ComboBox<Entity> cbEntity;
    @FXML
    private DatePicker dpExpirationDate;
    @FXML
    private DatePicker dpManufactureDate;
    @FXML
    public Button bnSave;
    @FXML
    Button bnProductChoice;

    /**
     * Counts outstanding startup requests. init sets it to 3 when a new entity must be built,
     * otherwise to 1, and responseDone counts it down. Series responses never count it down.
     */
    private CountDownLatch requestsToSent;
    private AbstractEditDialog stage;
    /**
     * The item being edited; setItemValues writes into it only when doPreSaveItem passes.
     */
    private ControlListItem item;
    /**
     * Copy of item taken when the form is first filled; canBeClosed compares the current form
     * against it.
     */
    private ControlListItem oldItem;
    /**
     * Items of the assignment's control list, used by checkItems to reject duplicates; stays empty
     * when the assignment has no control list.
     */
    private List<ControlListItem> itemsList = new ArrayList<>();
    private Assignment assignment;
    private DocOrder order;
    private Product product;
    /**
     * When true the dialog opens with editing turned off by setAllowEdition(false), and a quality
     * is required before saving.
     */
    private boolean defect;
    /**
     * Filled from the server only when init found no entities; addEntity uses it with
     * entityTypeDefault to build a new Entity.
     */
    private String nextCode;
    private EntityType entityTypeDefault;
    /**
     * Set by addEntity; tells handleOk that the entity must be posted to the server before the
     * dialog closes.
     */
    private boolean newEntity = false;
    /**
     * Turns the manufacture date into batch text for products without party accounting: two-digit
     * day, two-digit month and four-digit year with no separators.
     */
    private DateTimeFormatter batchDateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");

    public Stage getStage() {
        return stage;
    }

    /**
     * Adds the finish entity of each control-list item to cbEntity, comparing by id, so items on
     * entities A, A and B add A and B once each. Entities already in the combo box are kept and
     * count for the id check. When exactly one entity results, it is preselected.
     */
    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
        if(assignment.getControlList() != null){
            this.itemsList = assignment.getControlList().getItems();
        }
        for (ControlListItem item : this.itemsList) {
            boolean find = false;
            for (Entity e : this.cbEntity.getItems()) {
                if (e.getId().equals(item.getFinishEntity().getId())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                this.cbEntity.getItems().add(item.getFinishEntity());
            }
        }
        if (this.cbEntity.getItems().size() == 1) {
            this.cbEntity.getSelectionModel().select(this.cbEntity.getItems().get(0));
        }
    }

    public void setDocOrder(DocOrder order) {
        this.order = order;

    }

    public void setItem(ControlListItem item) {
        this.item = item;
    }

    public void setDefect(boolean defect) {
        this.defect = defect;
    }

    public ControlListItem getItem() {
        return this.item;
    }

    /**
     * The result arrives in responseDone under REQ_SERIES_PRODUCT_LIST, which replaces the series
     * combo box contents.
     */
    private void loadSeries(UUID productId) {
        GetSeriesListForProductRequest req = new GetSeriesListForProductRequest(productId, this, REQ_SERIES_PRODUCT_LIST);
        req.makeRequest();
    }

    @Override
    public void init(ControlListItem item, AbstractEditDialog stage) {
        this.item = item;
        this.stage = stage;
        tfBatch.setMaxlength(30);

        // Keeps batch and expiration date in step with the manufacture date. Clearing the date
        // clears the batch for products without party accounting; otherwise those products get the
        // formatted date as batch. With a storage period of 30, expiration becomes manufacture
        // plus 30 days.
        dpManufactureDate.valueProperty().addListener((ov, oldValue, newValue) -> {
            if (newValue == null) {
                dpManufactureDate.setPromptText("");
                if (!product.isPartyAccounting()) {
                    tfBatch.setText("");
                }
                return;
            }
            if (!product.isPartyAccounting()) {
                String batch = newValue.format(batchDateTimeFormatter);
                tfBatch.setText(batch);
            }
            if (product != null && product.getStoragePeriod() != null) {
                LocalDate date = newValue.plusDays(product.getStoragePeriod());
                dpExpirationDate.setValue(date);
            }
        });

        // The reverse derivation: expiration minus storage period gives the manufacture date. The
        // manufacture listener then computes the same expiration again, so no further change is
        // reported and the two listeners do not loop.
        dpExpirationDate.valueProperty().addListener((ov, oldValue, newValue) -> {
            if (newValue == null) {
                dpExpirationDate.setPromptText("");
                return;
            }
            if (product != null && product.getStoragePeriod() != null) {
                LocalDate date = newValue.minusDays(product.getStoragePeriod());
                dpManufactureDate.setValue(date);
            }
        });

        // The quality list is requested in both branches and is always one of the counts the latch
        // waits for.
        GetQualityDefectListRequest qreq = new GetQualityDefectListRequest(this, REQ_QUALITY_DEFECT_LIST);
        if (this.cbEntity.getItems().size() == 0) {
            GetNextEntityCodeRequest nextEntityCodeRequest = new GetNextEntityCodeRequest(this, REQ_ENTITY_NEXT_CODE);
            GetEntityTypeDefaultRequest entityTypeDefaultRequest = new GetEntityTypeDefaultRequest(this, REQ_ENTITY_TYPE_DEFAULT);
            // qualities, next entity code and default entity type must all arrive before the form is filled
            requestsToSent = new CountDownLatch(3);
            entityTypeDefaultRequest.makeRequest();
            nextEntityCodeRequest.makeRequest();
        } else {
            // Entities already came from setAssignment, so only the quality list is awaited.
            requestsToSent = new CountDownLatch(1);
        }
        qreq.makeRequest();
        // Runs after the current event; while product is still null the date pickers end up
        // disabled until a product is shown.
        Platform.runLater(() -> setAllowEdition(!defect));
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSaveItem()) {
            return;
        }
        if(newEntity) {
            PostEntityRequest req = new PostEntityRequest(this.cbEntity.getValue(), this, REQ_ENTITY_SAVE);
            req.makeRequest();
        }else{
            stage.setResult(ButtonType.OK);
            stage.close();
        }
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
        ControlListItem oi = new ControlListItem(item);
        setItemValues(oi);
        if (oi.equals(oldItem)) {
            return true;
        } else {

            String fmt = Translation.translate("confirm.closeunsaved");
            String msg = String.format(fmt, (product != null ? product.getProductName() : ""));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult().equals(ButtonType.YES)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unit type 2 writes the decimal spinner to finish weight and type 3 writes it to finish
     * quantity. Any other type, or no unit, writes the integer spinner as a double to finish
     * quantity. An empty batch is stored as null so it matches an item with no batch.
     */
    private void setItemValues(ControlListItem item) {
        item.setFinishProduct(product);
        if (product != null && product.getUnit() != null && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
            if (product.getUnit().getUnitType() == 2) {
                item.setFinishWeight(spQuantity.getValue());
            }
            if (product.getUnit().getUnitType() == 3) {
                item.setFinishQuantity(spQuantity.getValue());
            }
        } else {
            item.setFinishQuantity((double) spIntQuantity.getValue());
        }
        if (tfBatch.getText() != null && !tfBatch.getText().equals("")) {
            item.setFinishBatch(tfBatch.getText());
        } else {
            item.setFinishBatch(null);
        }
        item.setFinishSeries(cbSeries.getSelectionModel().getSelectedItem());
        item.setFinishQuality(cbQuality.getSelectionModel().getSelectedItem());
        item.setFinishExpirationDate(dpExpirationDate.getValue());
        item.setFinishManufactureDate(dpManufactureDate.getValue());
        item.setFinishEntity(this.cbEntity.getValue());
    }

    /**
     * Rejects a save when any other item in the list (the one with the same id is skipped) has the
     * same product, batch, series, quality, both dates and entity. Blank batches count as equal,
     * so null matches empty; series and quality match when both are null or their ids are equal.
     * The first match shows an error alert and returns false.
     */
    private boolean checkItems(){
        String batch = tfBatch.getText();
        Series series = cbSeries.getSelectionModel().getSelectedItem();
        Quality quality = cbQuality.getSelectionModel().getSelectedItem();
        LocalDate mdate = dpManufactureDate.getValue();
        LocalDate edate = dpExpirationDate.getValue();
        Entity entity = this.cbEntity.getValue();
        for (ControlListItem cli : this.itemsList) {
            if (cli.getId().equals(item.getId())) {
                continue;
            }
            if (Objects.equals(cli.getFinishProduct().getId(), product.getId())
                    && (
                    ((StringUtils.isBlank(batch) && StringUtils.isBlank(cli.getFinishBatch())) || Objects.equals(batch, cli.getFinishBatch()))
                            && ((series == null && cli.getFinishSeries() == null) || (series != null && cli.getFinishSeries() != null && Objects.equals(series.getId(), cli.getFinishSeries().getId())))
                            && ((quality == null && cli.getFinishQuality() == null) || (quality != null && cli.getFinishQuality() != null && Objects.equals(quality.getId(), cli.getFinishQuality().getId())))
            ) && Objects.equals(edate, cli.getFinishExpirationDate())
                    && Objects.equals(mdate, cli.getFinishManufactureDate())
                    && Objects.equals(entity.getId(), cli.getFinishEntity().getId())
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
     * Checks required fields in order and stops at the first failure with an alert and focus on
     * that control: product, a non-zero quantity in the spinner for the unit type, batch for
     * party-accounted products, both dates when expiration dates are controlled, quality for
     * defect items, and entity. Values are written into item only after checkItems passes, so a
     * failed check leaves item unchanged.
     */
    private boolean doPreSaveItem() {
        if (product == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.product"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        // Same unit split as setItemValues: units other than types 2 and 3, or no unit, use the
        // integer spinner.
        if(product.getUnit() == null || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
            if (spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("picklistitem.control.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        }else{
            if (spQuantity.getValue() == null || spQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("picklistitem.control.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        }
        if ( product.isPartyAccounting() && (tfBatch.getText() == null || tfBatch.getText().equals(""))) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.batch"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfBatch.requestFocus();
            return false;
        }
        if (product.isControlOfExpirationDates()) {
            if (dpManufactureDate.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.manufacturedate"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                dpManufactureDate.requestFocus();
                return false;
            }
            if (dpExpirationDate.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.expirationdate"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                dpExpirationDate.requestFocus();
                return false;
            }
        }
        if (defect && cbQuality.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.quality"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbQuality.requestFocus();
            return false;
        }
        if (this.cbEntity.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.entity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            this.cbEntity.requestFocus();
            return false;
        }
        if(!this.checkItems()){
            return false;
        }
        setItemValues(item);
        return true;
    }

    /**
     * Creates the entity locally with a random id, the server-provided code and the default type;
     * it reaches the server only when handleOk posts it.
     */
    private void addEntity(){
        Entity entity = new Entity();
        entity.setId(UUID.randomUUID());
        entity.setCode(this.nextCode);
        entity.setType(this.entityTypeDefault);
        this.cbEntity.getItems().add(entity);
        if (this.cbEntity.getItems().size() == 1) {
            this.cbEntity.getSelectionModel().select(this.cbEntity.getItems().get(0));
        }
        this.newEntity = true;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_QUALITY_DEFECT_LIST)) {
            List<Quality> qualityList = (List<Quality>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < qualityList.size(); i++) {
                    cbQuality.getItems().add(qualityList.get(i));
                }
            });
            logger.debug("Qualities loaded");
            requestsToSent.countDown();
        }
        // Series results return early: they arrive after the form is filled and must not run the
        // form filling below again.
        if (reqKey.equals(REQ_SERIES_PRODUCT_LIST)) {
            List<Series> seriesList = (List<Series>) resultInstance;
            logger.debug("Series loaded");
            Platform.runLater(() -> {
                cbSeries.getItems().clear();
                for (int i = 0; i < seriesList.size(); i++) {
                    cbSeries.getItems().add(seriesList.get(i));
                }
                if (item != null) {
                    cbSeries.getSelectionModel().select(item.getFinishSeries());
                }
            });
            return;
        }
        if (reqKey.equals(REQ_ENTITY_NEXT_CODE)) {
            this.nextCode = (String) resultInstance;
            requestsToSent.countDown();
        }
        if(reqKey.equals(REQ_ENTITY_SAVE)){
            Platform.runLater(() -> {
                stage.setResult(ButtonType.OK);
                stage.close();
            });
        }
        if (REQ_ENTITY_TYPE_DEFAULT.equals(reqKey)) {
            this.entityTypeDefault = (EntityType) resultInstance;
            requestsToSent.countDown();
        }
        // The form stays unfilled until every startup request has counted down; whichever response
        // arrives last triggers the filling.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        // Fills the form from item. Unit types 2 and 3 show the decimal spinner with finish weight
        // or finish quantity; other units show the integer spinner with the quantity cut by
        // intValue, so 2.7 shows as 2. Missing values show zero.
        Platform.runLater(() -> {
            if(this.cbEntity.getItems().size() == 0){
                this.addEntity();
            }
            if (item != null) {
                if(item.getProductName() != null){
                    stage.setMainTitleText(item.getProductName());
                }
                product = item.getFinishProduct();
                tfProduct.setText((product != null && product.getProductName() != null ? product.getProductName() : ""));
                tfProductArticuleNumber.setText((product != null && product.getArticleNumber() != null ? product.getArticleNumber() : ""));
                tfProductUnit.setText((product != null && product.getUnit() != null && product.getUnit().getUnitName() != null ? product.getUnit().getUnitName() : ""));
                if (product != null && product.getUnit() != null && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
                    if (product.getUnit().getUnitType() == 2) {
                        if (item.getFinishWeight() != null) {
                            spQuantity.getValueFactory().setValue(item.getFinishWeight());
                        } else {
                            spQuantity.getValueFactory().setValue(0d);
                        }
                    }
                    if (product.getUnit().getUnitType() == 3) {
                        if (item.getFinishQuantity() != null) {
                            spQuantity.getValueFactory().setValue(item.getFinishQuantity());
                        } else {
                            spQuantity.getValueFactory().setValue(0d);
                        }
                    }
                    spQuantity.setVisible(true);
                    spIntQuantity.setVisible(false);
                } else {
                    if ((item.getFinishQuantity() != null)) {
                        spIntQuantity.getValueFactory().setValue(item.getFinishQuantity().intValue());
                    } else {
                        spIntQuantity.getValueFactory().setValue(0);
                    }
                    spQuantity.setVisible(false);
                    spIntQuantity.setVisible(true);
                }
                tfBatch.setText((item.getFinishBatch() != null ? item.getFinishBatch() : ""));
                cbQuality.getSelectionModel().select(item.getFinishQuality());
                // The quality list was queued to the FX thread before its latch countdown, so its
                // entries are present here. For defect items with no stored quality, a single
                // available quality is chosen automatically.
                if(defect && cbQuality.getValue() == null && cbQuality.getItems().size() == 1) {
                    cbQuality.getSelectionModel().select(cbQuality.getItems().get(0));
                }
                // These calls fire the date listeners. For products without party accounting, a
                // non-null manufacture date replaces the batch just set with the formatted date,
                // and with a storage period the expiration is recomputed from the manufacture
                // date.
                dpExpirationDate.setValue(item.getFinishExpirationDate());
                dpManufactureDate.setValue(item.getFinishManufactureDate());
                if(item.getFinishEntity() != null) {
                    this.cbEntity.getSelectionModel().select(item.getFinishEntity());
                }
            }
            // Copy of item as loaded, which canBeClosed uses as the baseline for unsaved changes.
            oldItem = new ControlListItem(item);
            if (product != null) {
                loadSeries(product.getId());
            }
        });
    }

    /**
     * Shows the chosen product's name, article number and unit, switches to the spinner for its
     * unit type and clears both dates. Dates are enabled only for products with expiration-date
     * control on non-defect items. The check reads the product field, so the caller assigns
     * product first.
     */
    private void setProductParams(Product p) {
        tfProduct.setText((p != null && p.getProductName() != null ? p.getProductName() : ""));
        tfProductArticuleNumber.setText(p.getArticleNumber() != null ? p.getArticleNumber() : "");
        tfProductUnit.setText((p.getUnit() != null && p.getUnit().getUnitName() != null ? p.getUnit().getUnitName() : ""));
        if (p.getUnit() != null && (p.getUnit().getUnitType() == 2 || p.getUnit().getUnitType() == 3)) {
            spQuantity.setVisible(true);
            spIntQuantity.setVisible(false);
        } else {
            spQuantity.setVisible(false);
            spIntQuantity.setVisible(true);
        }

        dpExpirationDate.setValue(null);
        dpManufactureDate.setValue(null);

        if (product.isControlOfExpirationDates() && !defect) {
            dpExpirationDate.setDisable(false);
            dpManufactureDate.setDisable(false);
        } else {
            dpExpirationDate.setDisable(true);
            dpManufactureDate.setDisable(true);
        }
    }

    /**
     * Opens the product chooser limited to the order's inventory products and nomenclature groups;
     * choosing the current product again changes nothing.
     */
    public void handleProductChoice() {
        StringBuilder sb = new StringBuilder();
        sb.append("P")
                .append(",")
                .append("S");
        ProductChoiceDialog dlg = new ProductChoiceDialog(stage, sb.toString(), null, this.order.getInventoryProductIds(),
                this.order.getInventoryNomenclatureGroupIds(), false);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            if (this.product != null && this.product.getId().equals(dlg.getProduct().getId())) {
                return;
            }
            Product p = dlg.getProduct();
            // A selection address counts only when one belongs to the order's warehouse.
            boolean selectionAddressExists = p.isProductSelectionAddressExists();
            if (selectionAddressExists) {
                boolean find = false;
                for (ProductSelectionAddress psa : p.getSelectionAddresses()) {
                    if (psa.getWarehouse().getId().equals(this.order.getWarehouse().getId())) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    selectionAddressExists = false;
                }
            }

            // Missing parameters are joined with commas, so no packing and no EAN gives the
            // packing and EAN translations separated by a comma. The user must answer YES to use
            // the product anyway.
            if (!selectionAddressExists || !p.isProductPackingExists() || !p.isProductEanExists()
            ) {
                sb = new StringBuilder();
                if (!selectionAddressExists) {
                    sb.append(Translation.translate("product.param.selectionaddress"));
                }
                if (!p.isProductPackingExists()) {
                    if (!sb.toString().equals("")) {
                        sb.append(", ");
                    }
                    sb.append(Translation.translate("product.param.packing"));
                }
                if (!p.isProductEanExists()) {
                    if (!sb.toString().equals("")) {
                        sb.append(", ");
                    }
                    sb.append(Translation.translate("product.param.ean"));
                }
                String fmt = Translation.translate("cofirmation.inventory.product.paramsnotfound");
                String msg = String.format(fmt, sb.toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) {
                    return;
                }
            }
            // Clearing the dates in setProductParams fires the manufacture listener, which clears
            // the batch for products without party accounting; the quantity spinners keep their
            // values.
            product = dlg.getProduct();
            setProductParams(product);
            if (product != null) {
                loadSeries(product.getId());
            }
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // The error message is expected to hold a JSON ServerResponse. A message that does not
        // parse falls back to the plain error message.
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            logger.debug("Error message is not a server response", e);
        }
        String msg;
        // A server response with data formats its translated message key with that data; if
        // formatting throws, the bare translation is shown.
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
            // Without a parsable server response, the localized message is preferred, then the
            // plain message, then a generic translated text.
            if (error.getLocalizedMessage() != null || error.getMessage() != null) {
                msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Turns batch, series and the product choice button on or off together. The date pickers are
     * enabled only when editing is allowed and the product controls expiration dates. Quantity,
     * quality and entity controls are not touched here.
     */
    public void setAllowEdition(boolean allow){
        tfBatch.setDisable(!allow);
        cbSeries.setDisable(!allow);
        if(product != null && product.isControlOfExpirationDates() && allow){
            dpExpirationDate.setDisable(false);
            dpManufactureDate.setDisable(false);
        }else {
            dpExpirationDate.setDisable(true);
            dpManufactureDate.setDisable(true);
        }
        bnProductChoice.setVisible(allow);
    }
}
