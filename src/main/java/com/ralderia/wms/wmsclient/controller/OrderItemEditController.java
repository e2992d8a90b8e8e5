/*
 * Backs a JavaFX dialog that edits one order line: a chosen product, a quantity, an optional batch
 * and an optional entity. The caller sets the document's item list, entity list, operation type
 * and disable flag, then calls init, which fills the widgets and takes a snapshot copy of the
 * item. The quantity goes in one of two spinners, a decimal one when the product's unit type is 2
 * or 3 and an integer one otherwise. OK runs validation and a uniqueness check against the other
 * lines before copying widget values into the item. Cancel compares the widget values with the
 * snapshot and asks for confirmation only when they differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ProductChoiceDialog;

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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog controller for an OrderItem; the network callback methods have empty bodies, so responses
 * are ignored.
 */
public class OrderItemEditController implements EditDialogController<OrderItem>, NetworkCallback<Object> {
    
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
    public ComboBox<Entity> cbEntity;
    @FXML
    private TextFieldLimited tfBatch;
    @FXML
    public Label lEntity;
    @FXML
    public Button bnSave;
    @FXML
    Button bnProductChoice;
    
    private CountDownLatch requestsToSent;

    private AbstractEditDialog stage;
    private OrderItem item;
    /**
     * Copy of the item taken at the end of init; canBeClosed compares against it to detect unsaved
     * changes.
     */
    private OrderItem oldItem;
    private List<OrderItem> docOrderItemsList;
    private List<Entity> docOrderEntitiesList;
    /**
     * Product currently chosen in the dialog, kept apart from the item until a successful save.
     */
    private Product product;
    /**
     * Compared with DocOrderType.OPERATION_TYPE_EXPENSE in init to hide the entity label and combo
     * box.
     */
    private int operationType;
    /**
     * When true, setAllowEdition(false) is applied after init, making the dialog read-only.
     */
    private boolean disable;

    /**
     * @return the stage
     */
    public Stage getStage() {
        return stage;
    }

    /**
     * @param docOrderItemsList the docOrderItemsList to set
     */
    public void setDocOrderItemsList(List<OrderItem> docOrderItemsList) {
        this.docOrderItemsList = docOrderItemsList;
    }

    /**
     * @param docOrderEntitiesList the docOrderEntitiesList to set
     */
    public void setDocOrderEntitiesList(List<Entity> docOrderEntitiesList) {
        this.docOrderEntitiesList = docOrderEntitiesList;
    }

    /**
     * @param operationType the operationType to set
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * @param disable the disable to set
     */
    public void  setDisable(boolean disable) {
        this.disable = disable;
    }
    /**
     * @return the item
     */
    public OrderItem getItem() {
        return item;
    }
    
    /**
     * docOrderEntitiesList must be set before this call, because it is iterated here; a null item
     * starts a new line with a fresh random id.
     */
    @Override
    public void init(OrderItem item, AbstractEditDialog stage) {
        this.item = item;
        this.stage = stage;
        this.tfBatch.setMaxlength(OrderItem.BATCH_MAX_LENGTH);
        if (this.operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
            lEntity.setVisible(false);
            cbEntity.setVisible(false);
        }
        // The combo box offers only the entities passed in for this document.
        for (int i = 0; i < docOrderEntitiesList.size(); i++) {
            cbEntity.getItems().add(docOrderEntitiesList.get(i));
        }
        if (item != null) {
            if (item.getProductName() != null) {
                stage.setMainTitleText(item.getProductName());
            }
            this.product = item.getProduct();
            tfProduct.setText((product != null && product.getProductName() != null) ? product.getProductName() : "");
            tfProductArticuleNumber.setText((product != null && product.getArticleNumber() != null) ? product.getArticleNumber() : "");
            tfProductUnit.setText((product != null && product.getUnit() != null && product.getUnit().getUnitName() != null) ? product.getUnit().getUnitName() : "");
            // The same unit-type test is repeated in setItemValues, doPreSaveItem and
            // handleProductChoice, so the visible spinner and the field that gets saved stay
            // consistent.
            if (product != null && product.getUnit() != null 
                    && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
                spQuantity.getValueFactory().setValue(item.getWeight());
                spQuantity.setVisible(true);
                spIntQuantity.setVisible(false);
            } else {
                spIntQuantity.getValueFactory().setValue(item.getQuantity().intValue());
                spQuantity.setVisible(false);
                spIntQuantity.setVisible(true);
            }
            // A null batch is shown as an empty field; setItemValues turns the empty field back
            // into null, so an untouched dialog still compares equal to the snapshot.
            tfBatch.setText((item.getBatch() != null) ? item.getBatch() : "");
            cbEntity.getSelectionModel().select(item.getEntity());
        } else {
            this.item = new OrderItem();
            this.item.setId(UUID.randomUUID());
        }
        // The snapshot is taken after a new item gets its id, so an unchanged new item also counts
        // as unmodified.
        this.oldItem = new OrderItem(this.item);
        // Deferred to the JavaFX application thread, so the edit state is applied after init has
        // returned.
        Platform.runLater(() -> {
            this.setAllowEdition(!this.disable);
        });
    }
    
    /**
     * The dialog closes with OK only if validation passes; otherwise it stays open with the error
     * already shown.
     */
    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSaveItem()) {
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
        // Works on a copy so the item itself stays unchanged while the current widget values are
        // checked.
        OrderItem oi = new OrderItem(this.item);
        setItemValues(oi);
        if (oi.equals(this.oldItem)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, (item.getProductName() != null) ? item.getProductName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                msg, ButtonType.YES, ButtonType.NO);        
        alert.showAndWait();
        // Only an explicit YES lets the dialog close; NO keeps the edits open.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes either weight or quantity, depending on the unit type; the other field keeps whatever
     * value oi already had.
     */
    private void setItemValues(OrderItem oi) {
        oi.setProduct(product);
        if (product != null && product.getUnit() != null 
                    && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
            oi.setWeight(spQuantity.getValue());
        } else {
            oi.setQuantity((double)spIntQuantity.getValue());
        }
        if (tfBatch.getText() != null && !tfBatch.getText().equals("")) {
            oi.setBatch(tfBatch.getText());
        } else {
            oi.setBatch(null);
        }
        oi.setEntity(cbEntity.getValue());
    }
    
    /**
     * Rejects the line if another line in docOrderItemsList has the same product and batch, and,
     * when an entity is selected, also the same entity. Two blank batches count as equal. For
     * example, with an existing line for product X, entity E and a null batch, a new line for X, E
     * and batch "" is refused, while batches "B1" and "B2" are accepted. The first clash shows an
     * error and returns false.
     */
    private boolean checkItems() {
        Entity entity = cbEntity.getValue();
        String batch = tfBatch.getText();
        for (OrderItem oi: docOrderItemsList) {
            // Skips the line being edited by id, so re-saving an existing line does not clash with
            // itself.
            if (oi.getId().equals(item.getId())) {
                continue;
            }
            if (entity != null) {
                if (oi.getEntity() != null
                        && entity.getId().equals(oi.getEntity().getId()) 
                        && Objects.equals(oi.getProduct().getId(), product.getId())
                            && ((StringUtils.isBlank(batch) && StringUtils.isBlank(oi.getBatch()))
                                || Objects.equals(batch, oi.getBatch()))) {
                    String msg = Translation.translate("error.notunique.orderitem.product.entity");
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            } else {
                // With no entity selected, the other line's entity is ignored, so a match on
                // product and batch alone is enough to refuse.
                if (Objects.equals(oi.getProduct().getId(), product.getId())
                        && ((StringUtils.isBlank(batch) && StringUtils.isBlank(oi.getBatch()))
                            || Objects.equals(batch, oi.getBatch()))) {
                    String msg = Translation.translate("error.notunique.orderitem.product");
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Checks run in this order: product chosen, non-zero quantity in the visible spinner, entity
     * when the document has any, then uniqueness. The item is written only after all checks pass,
     * so a failed OK leaves it unchanged.
     */
    private boolean doPreSaveItem() {
        if (product == null) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("orderitem.product"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        // A product without a unit uses the integer spinner.
        if (product.getUnit() != null
                && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
            // Zero is rejected as empty, as is a null value.
            if ((spQuantity.getValue() == null) || spQuantity.getValue() == 0) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("orderitem.product.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        } else {
             if ((spIntQuantity.getValue() == null) || spIntQuantity.getValue() == 0) {
                String fmt = Translation.translate("error.notempty");
                String msg = String.format(fmt, Translation.translate("orderitem.product.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        }
        // An entity is required only when the document supplied at least one entity to choose
        // from.
        if (this.docOrderEntitiesList.size() > 0 && cbEntity.getValue() == null) {
            String fmt = Translation.translate("error.notempty");
            String msg = String.format(fmt, Translation.translate("orderitem.entity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbEntity.requestFocus();
            return false;
        }
        if (!checkItems()) {
            return false;
        }
        // Copies the widget values into the item the caller gets back through getItem.
        setItemValues(item);
        return true;
    }
    
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
    }
    
    /**
     * Opens the product picker and, on OK, replaces the chosen product and its displayed name,
     * article number and unit. The quantity values already entered in the spinners are kept; only
     * which spinner is visible changes.
     */
    public void handleProductChoice() {
        StringBuilder sb = new StringBuilder();
        sb.append("P").append(",").append("S");
        ProductChoiceDialog dlg = new ProductChoiceDialog(stage, sb.toString(), 
                null, null, null, false);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            product = dlg.getProduct();
            tfProduct.setText((product.getProductName() != null) ? product.getProductName() : "");
            tfProductArticuleNumber.setText((product.getArticleNumber() != null) ? product.getArticleNumber() : "");
            tfProductUnit.setText((product.getUnit() != null && product.getUnit().getUnitName() != null) ? product.getUnit().getUnitName() : "");
            // Uses the same unit-type rule as init, written in negated form: no unit, or a type
            // other than 2 or 3, selects the integer spinner.
            if (product.getUnit() == null
                    || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
                spQuantity.setVisible(false);
                spIntQuantity.setVisible(true);
            } else {
                spQuantity.setVisible(true);
                spIntQuantity.setVisible(false);
            }
        }
    }
    @Override
    public void responseError(int status, String errorMessage, String reqKey) {
    }

    /**
     * Enables or disables the input widgets and shows or hides the save and product-choice
     * buttons, so a read-only dialog can only be cancelled.
     */
    public void setAllowEdition(boolean allow) {
        spQuantity.setDisable(!allow);
        spIntQuantity.setDisable(!allow);
        tfBatch.setDisable(!allow);
        // A combo box hidden for expense operations is left as it is.
        if (cbEntity.isVisible()) {
            cbEntity.setDisable(!allow);
        }
        bnSave.setVisible(allow);
        bnProductChoice.setVisible(allow);
    }
}
