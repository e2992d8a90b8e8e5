package com.ralderia.wms.wmsclient.controller;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.device.WeightScales;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostControlListItemFinishQuantityRequest;
import com.ralderia.wms.wmsclient.net.request.PostControlListItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostTaskEntityForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PrintWeightRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ControlListItemExpenseEditDialog;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit controller for a task: lists task entities of an invoice, records control results for
 * control list items and takes or prints weights from the scales.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    @FXML
    private ModelTable<TaskEntity> tblDocOrderEntities;
    @FXML
    private SearchableTablePane<ControlListItem> tblControlListItems;
    @FXML
    private TextField tfProductArticleNumber;
    @FXML
    private TextField tfProductName;

    @FXML
    private DoubleSpinner spQuantity;

    private PickListItem currentPickListItem;

    @FXML
    private DoubleSpinner spQuantityControl;
    @FXML
    private IntegerSpinner spIntQuantityControl;
    @FXML
    private ComboBox<Entity> cbEntityControl;
    @FXML
    private Button bnControlListItemAdd;
    @FXML
    private Button bnControlListItemDefect;
    @FXML
    private Button bnControlListItemSave;

    private ControlListItem currentControlListItem;
    /**
     * Set to the item just saved or posted so later steps know which row changed; after a
     * finish-quantity save it becomes the row selected next.
     */
    private ControlListItem changedControlListItem;

    private DocOrderInvoice invoice;
    private ControlList controlList;

    private AbstractEditDialog stage;

    private final Logger logger = LoggerFactory.getLogger(TaskEditController.class);

    /**
     * A CountDownLatch cannot be counted up, so each posting replaces it with a new latch one
     * higher than the current count. It must be set before any handler that posts runs, and code
     * waiting on an earlier latch does not see later postings.
     */
    private CountDownLatch requestsToSent;

    /**
     * Stores the entered finish amount on the current item, posts it and moves the selection on;
     * does nothing when no item is current.
     */
    public void handleControlListItemSave() {
        if (this.currentControlListItem == null) {
            return;
        }

        // The spinner read follows the finish product's unit type, but the field written below
        // follows the product unit type, so the two may differ.
        Double finishValue = null;
        // unit types 2 and 3 take fractional quantities, the rest whole numbers
        if (this.currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2
                || this.currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
            if (this.spQuantityControl.getValue() == null) {
                String msg = String.format(
                        Translation.translate("error.notempty"), Translation.translate("picklistitem.control.quantity")
                );
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                this.spQuantityControl.requestFocus();
                this.spQuantityControl.getEditor().end();
                return;
            }
            finishValue = this.spQuantityControl.getValue();
        } else {
            if (this.spIntQuantityControl.getValue() == null) {
                String msg = String.format(
                        Translation.translate("error.notempty"), Translation.translate("picklistitem.control.quantity")
                );
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                this.spIntQuantityControl.requestFocus();
                this.spIntQuantityControl.getEditor().end();
                return;
            }
            // Whole-number input is widened to double so both branches fill the same setter
            // argument, e.g. 7 becomes 7.0.
            finishValue = (double) this.spIntQuantityControl.getValue().intValue();
        }
        // Product unit type 2 keeps the amount as finish weight; every other type keeps it as
        // finish quantity.
        if (this.currentControlListItem.getProductUnit().getUnitType() == 2) {
            this.currentControlListItem.setFinishWeight(finishValue);
        } else {
            this.currentControlListItem.setFinishQuantity(finishValue);
        }

        this.tblControlListItems.refresh();

        this.bnControlListItemSave.setDisable(true);

        PostControlListItemFinishQuantityRequest req = new PostControlListItemFinishQuantityRequest(
                this.currentControlListItem, this, "controllistitem_finishquantity_save"
        );
        // Counted up before the request is made so the pending count already includes it.
        this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
        req.makeRequest();

        // Selection moves past the saved row, so the next row can be entered without clicking.
        selectNextControlListItemById(this.currentControlListItem.getId());

        this.changedControlListItem = this.tblControlListItems.getModelTable().getSelectionModel().getSelectedItem();
    }

    /**
     * Creates a new control item for the chosen entity's control assignment; returns without
     * effect when there is no such assignment.
     */
    public void handleControlListItemAdd() {
        Assignment assignment = getAssignmentByEntity(
                this.cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL
        );
        if (assignment == null) {
            return;
        }

        // The item refers to its control list through a fresh object holding only the id.
        ControlList list = new ControlList();
        list.setId(this.controlList.getId());

        ControlListItem item = new ControlListItem();
        item.setId(UUID.randomUUID());
        item.setControlList(list);
        item.setStartEntity(assignment.getStartEntity());
        item.setFinishEntity(assignment.getFinishEntity());
        item.setFullEntity(false);
        item.setPlace(assignment.getFinishPlace());

        ControlListItemExpenseEditDialog dlg = new ControlListItemExpenseEditDialog(
                this.stage, item, assignment, false, false
        );
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            this.currentControlListItem = dlg.getItem();
            this.changedControlListItem = this.currentControlListItem;

            this.bnControlListItemAdd.setDisable(true);
            PostControlListItemRequest req = new PostControlListItemRequest(
                    this.currentControlListItem, this, "controllistitem_save"
            );
            this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
            req.makeRequest();
        }
    }

    /**
     * Records a defect against the current item: reuses a matching quality-marked item of the same
     * start entity and product, otherwise creates one copied from the current item's product
     * attributes.
     */
    public void handleControlListItemDefect() {
        if (this.currentControlListItem == null) {
            return;
        }

        Assignment assignment = getAssignmentByEntity(
                this.cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL
        );
        if (assignment == null) {
            return;
        }

        // Matching rules. For a non-parent item the batch must be equal or blank on both, and
        // series and both dates must be equal, nulls counting as equal. For a detail-parent item,
        // each of batch, series, expiration and manufacture date is only checked when the current
        // item has it; a blank current batch matches any batch. Series are compared by id. The
        // first match wins.
        ControlListItem item = null;
        for (ControlListItem controlListItem : controlList.getItems()) {
            if (!controlListItem.getId().equals(this.currentControlListItem.getId()) &&
                    controlListItem.getStartEntity().getId().equals(assignment.getStartEntity().getId()) &&
                    controlListItem.getFinishQuality() != null && controlListItem.getFinishProduct().getId().equals(this.currentControlListItem.getFinishProduct().getId()) &&
                    (
                        !this.currentControlListItem.isPickListItemDetailParent() &&
                            (
                                (StringUtils.isBlank(this.currentControlListItem.getFinishBatch()) && StringUtils.isBlank(controlListItem.getFinishBatch())) ||
                                        Objects.equals(this.currentControlListItem.getFinishBatch(), controlListItem.getFinishBatch())
                            ) &&
                            Objects.equals(this.currentControlListItem.getFinishSeries(), controlListItem.getFinishSeries()) &&
                            Objects.equals(this.currentControlListItem.getFinishManufactureDate(), controlListItem.getFinishManufactureDate()) &&
                            Objects.equals(this.currentControlListItem.getFinishExpirationDate(), controlListItem.getFinishExpirationDate())
                        ||
                        this.currentControlListItem.isPickListItemDetailParent() &&
                            (
                                StringUtils.isBlank(this.currentControlListItem.getFinishBatch()) ||
                                    !StringUtils.isBlank(this.currentControlListItem.getFinishBatch()) &&
                                        Objects.equals(this.currentControlListItem.getFinishBatch(), controlListItem.getFinishBatch())
                            ) &&
                            (
                                this.currentControlListItem.getFinishSeries() == null ||
                                (
                                    this.currentControlListItem.getFinishSeries() != null &&
                                    controlListItem.getFinishSeries() != null &&
                                    Objects.equals(controlListItem.getFinishSeries().getId(), this.currentControlListItem.getFinishSeries().getId())
                                )
                            ) &&
                            (
                                this.currentControlListItem.getFinishExpirationDate() == null ||
                                (
                                    this.currentControlListItem.getFinishExpirationDate() != null &&
                                    controlListItem.getFinishExpirationDate() != null &&
                                    Objects.equals(controlListItem.getFinishExpirationDate(), this.currentControlListItem.getFinishExpirationDate())
                                )
                            ) &&
                            (
                                this.currentControlListItem.getFinishManufactureDate() == null ||
                                (
                                    this.currentControlListItem.getFinishManufactureDate() != null &&
                                            controlListItem.getFinishManufactureDate() != null &&
                                    Objects.equals(controlListItem.getFinishManufactureDate(), this.currentControlListItem.getFinishManufactureDate())
                                )
                            )
                    )
            ) {
                item = controlListItem;
                break;
            }
        }
        // Taken before the item variable is reassigned, so it tells whether the dialog edited an
        // existing item or a new one.
        boolean newObject = item == null;
        if (item == null) {
            ControlList list = new ControlList();
            list.setId(this.controlList.getId());

            item = new ControlListItem();
            item.setId(UUID.randomUUID());
            item.setControlList(list);
            item.setStartEntity(assignment.getStartEntity());
            item.setFinishEntity(assignment.getFinishEntity());
            item.setFullEntity(false);
            item.setPlace(assignment.getFinishPlace());

            item.setFinishProduct(this.currentControlListItem.getFinishProduct());
            item.setFinishBatch(this.currentControlListItem.getFinishBatch());
            item.setFinishSeries(this.currentControlListItem.getFinishSeries());
            item.setFinishManufactureDate(this.currentControlListItem.getFinishManufactureDate());
            item.setFinishExpirationDate(this.currentControlListItem.getFinishExpirationDate());
        }

        ControlListItemExpenseEditDialog dlg = new ControlListItemExpenseEditDialog(
                this.stage, item, assignment, true, this.currentControlListItem.isPickListItemDetailParent()
        );
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            this.currentControlListItem = dlg.getItem();
            this.changedControlListItem = this.currentControlListItem;

            // An existing item is replaced in the control list by id; the table keeps its own list
            // and is only refreshed. A new item is appended to both.
            if (!newObject) {
                for (int i = 0; i < this.controlList.getItems().size(); i++) {
                    ControlListItem controlListItem = this.controlList.getItems().get(i);
                    if (controlListItem.getId().equals(this.currentControlListItem.getId())) {
                        this.controlList.getItems().set(i, this.currentControlListItem);
                        break;
                    }
                }
            } else {
                this.controlList.getItems().add(this.currentControlListItem);
                this.tblControlListItems.getItems().add(this.currentControlListItem);
            }

            this.tblControlListItems.refresh();
            this.tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);

            this.bnControlListItemDefect.setDisable(true);

            PostControlListItemRequest req = new PostControlListItemRequest(
                    this.currentControlListItem, this, "controllistitem_save"
            );
            this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
            req.makeRequest();
        }
    }

    /**
     * With a null or empty order the table's current sort is used. Only non-blank text fields
     * become filters, so both blank sends an empty filter map.
     */
    private void getList(List<String> order) {
        if (order == null || order.size() == 0) {
            order = tblDocOrderEntities.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        if (! tfProductArticleNumber.getText().isBlank()) {
            filterMap.put("article_number", tfProductArticleNumber.getText());
        }
        if (! tfProductName.getText().isBlank()) {
            filterMap.put("product_name", tfProductName.getText());
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        PostTaskEntityForInvoiceListRequest req = new PostTaskEntityForInvoiceListRequest(
                params, this.invoice.getId(), this, "task_entity_invoice"
        );
        req.makeRequest();
    }

    /**
     * Row numbers start at 1: a list of three gets 1, 2, 3.
     */
    private void setAssignmentRowNum(List<Assignment> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setRowNum(i + 1);
        }
    }

    /**
     * Only acts for products of unit type 2. Readings below 1e-6 are treated as no weight and
     * ignored.
     */
    public void handleGetWeight() {
        if (this.currentPickListItem != null && this.currentPickListItem.getProduct().getUnit().getUnitType() == 2) {
            double weight = WeightScales.getInstance().getWeight();
            logger.debug("TaskEditController weight=" + weight);
            if (weight < 1e-6) {
                return;
            }
            SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) this.spQuantity.getValueFactory();
            // The alert does not stop the flow: the reading is still put into the spinner and
            // saved.
            if (weight > valueFactory.getMax()) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, Translation.translate("error.product.quantity.permissible"),
                        ButtonType.OK);
                alert.showAndWait();
            }
            this.spQuantity.getValueFactory().setValue(weight);
            this.handlePickListItemSave();
        }
    }

    /**
     * A zero weight is not printed; the value is sent as its Java string form, e.g. 1.25 becomes
     * "1.25".
     */
    public void handlePrintWeight() {
        double weight = this.spQuantity.getValue();
        if (weight == 0.0d) {
            return;
        }
        PrintWeightRequest req = new PrintWeightRequest(String.valueOf(weight), this, "print_weight");
        req.makeRequest();
    }

    public void handleDocOrderEntitySearchButton(ActionEvent actionEvent) {
        getList(tblDocOrderEntities.getSort());
    }

    /**
     * Clears both filter fields, then reloads with the table's current sort.
     */
    public void handleDocOrderEntityClearFilter(ActionEvent actionEvent) {
        this.tfProductArticleNumber.setText("");
        this.tfProductName.setText("");
        getList(tblDocOrderEntities.getSort());
    }

}
