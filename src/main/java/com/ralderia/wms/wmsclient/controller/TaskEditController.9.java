package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;

/**
 * Edits a task's gathering rows, after-control rows and tare rows. Each save validates the input,
 * binds the row to an assignment, posts it, then moves the selection on.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItems;
    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItemsAfterControl;
    @FXML
    private ModelTable<PickListTareItemExpense> tblPickListTareItems;

    @FXML
    private DoubleSpinner spQuantity;
    @FXML
    private IntegerSpinner spIntQuantity;
    @FXML
    private ComboBox<Entity> cbEntity;
    @FXML
    private Button bnPickListItemSave;

    @FXML
    private IntegerSpinner spIntTareQuantity;
    @FXML
    private DoubleSpinner spTareWeight;
    @FXML
    private ComboBox<Entity> cbTareEntity;
    @FXML
    private Button bnPickListTareItemSave;

    @FXML
    private DoubleSpinner spQuantityAfterControl;
    @FXML
    private IntegerSpinner spIntQuantityAfterControl;
    @FXML
    private ComboBox<Entity> cbEntityAfterControl;
    @FXML
    private Button bnPickListItemAfterControlSave;

    private PickListItem currentPickListItem;
    private PickListItem changedPickListItem;
    private PickListItem currentPickListItemAfterControl;
    private PickListItem changedPickListItemAfterControl;
    private PickListTareItem currentPickListTareItem;
    private PickListTareItem changedPickListTareItem;

    private DocOrder docOrder;
    private Task task;
    private List<TaskOrderItem> orderTaskOrderItemList;
    private List<PickListItemExpense> pickListItemExpenseList;
    private List<PickListItemExpense> pickListItemExpenseAfterControlList;
    private List<PickListTareItemExpense> pickListTareItemExpenseList;
    private AbstractEditDialog stage;
    private Employee currEmployee;

    /**
     * Number of save requests sent and not yet answered. It is replaced, not counted up, whenever
     * a save is posted.
     */
    private CountDownLatch requestsToSent;

    /**
     * When set, a saved gathering row whose assignment has no employee is given the current
     * employee.
     */
    private boolean isProductWeighing;

    // Returns true while the gathered total does not exceed the ordered amount (weight for weighed products)
    private boolean checkPickListTotalQuantity(UUID itemId) {
        double itemQuantity = 0;
        double pickListTotalQuantity = 0;

        OrderItem item = null;

        for (OrderItem oi : docOrder.getItems()) {
            if (oi.getId().equals(itemId)) {
                item = oi;
                break;
            }
        }

        if (item.getProduct().getUnit().getUnitType() == 2) {
            itemQuantity = item.getWeight();
        } else {
            itemQuantity = item.getQuantity();
        }

        for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
            if (pickListItemExpense.getOrderItem().getId().equals(itemId)) {
                if (item.getProduct().getUnit().getUnitType() == 2) {
                    if (pickListItemExpense.getFinishWeight() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishWeight();
                    }
                } else {
                    if (pickListItemExpense.getFinishQuantity() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishQuantity();
                    }
                }
            }
        }

        // Summed doubles can miss an exact match, so a difference under 0.000001 counts as equal:
        // 0.1 + 0.2 gives 0.30000000000000004, which still passes against an ordered 0.3.
        if (pickListTotalQuantity < itemQuantity || Math.abs(pickListTotalQuantity - itemQuantity) < 0.000001) {
            return true;
        }

        return false;
    }

    private boolean checkPickListTareTotalQuantity(UUID tareId) {
        double tareQuantity = 0;
        double pickListTareTotalQuantity = 0;

        OrderTare tare = null;

        for (OrderTare oi : docOrder.getTare()) {
            if (oi.getId().equals(tareId)) {
                tare = oi;
                // intValue drops any fraction, so tare is compared in whole units. If no order
                // tare matches, the limit stays 0 and only a zero total passes.
                tareQuantity = tare.getQuantity().intValue();
                break;
            }
        }

        for (PickListTareItemExpense pickListItemExpense : pickListTareItemExpenseList) {
            if (pickListItemExpense.getOrderTare().getId().equals(tareId)) {
                if (pickListItemExpense.getFinishQuantity() != null) {
                    pickListTareTotalQuantity += pickListItemExpense.getFinishQuantity().intValue();
                }
            }
        }

        // Plain comparison with no tolerance, since both sides are whole numbers.
        if (pickListTareTotalQuantity <= tareQuantity) {
            return true;
        }

        return false;
    }

    /**
     * A null step type or assignment type means no filter on that field. Assignments without a
     * pick list are skipped. Returns the first match in task order, or null.
     */
    private Assignment getAssignmentByPickListItem(UUID pickListItemId, StepType stepType, AssignmentType at) {
        for (Assignment a : task.getAssignments()) {
            if (a.getPickList() == null) {
                continue;
            }
            if (stepType != null) {
                if (!a.getStep().getStepType().equals(stepType)) {
                    continue;
                }
            }
            if (at != null) {
                if (!a.getType().equals(at)) {
                    continue;
                }
            }
            for (PickListItem pickListItem : a.getPickList().getItems()) {
                if (pickListItem.getId().equals(pickListItemId)) {
                    return a;
                }
            }
        }
        return null;
    }

    public void handlePickListItemSave() {
        if (currentPickListItem == null) {
            return;
        }

        // The product and place checks run before any field is touched, so an early return leaves
        // the row unchanged.
        if (!currentPickListItem.getProduct().isActiveBoolean()) {
            String msg = String.format(Translation.translate("error.gathering.productblocked"),
                    currentPickListItem.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (currentPickListItem.getPlace().isBlockedOut() || currentPickListItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.gathering.placeblocked"),
                    currentPickListItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Double finishValue = null;

        // Unit types 2 and 3 read the fractional spinner; every other type reads the integer
        // spinner.
        if (currentPickListItem.getProductUnit().getUnitType() == 2
                || currentPickListItem.getProductUnit().getUnitType() == 3) {
            if (spQuantity.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                spQuantity.getEditor().end();
                return;
            }
            finishValue = spQuantity.getValue();
        } else {
            if (spIntQuantity.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                spIntQuantity.getEditor().end();
                return;
            }
            // Multiplying by 1d turns the integer spinner value into a double so both paths share
            // one variable.
            finishValue = spIntQuantity.getValue() * 1d;
        }

        Double oldFinishQuantity = currentPickListItem.getFinishQuantity();
        Double oldFinishWeight = currentPickListItem.getFinishWeight();

        // Only unit type 2 stores the value as weight. Unit type 3 takes fractional input but
        // stores it as quantity.
        if (currentPickListItem.getProductUnit().getUnitType() == 2) {
            currentPickListItem.setFinishWeight(finishValue);
        } else {
            currentPickListItem.setFinishQuantity(finishValue);
        }

        // The limit is skipped for products with dynamic weight (a null flag counts as false) and
        // for warehouses that allow shipping more. The new value is written into the item before
        // this check so the totals can count it, and the old values are put back on rejection so a
        // refused edit leaves the row as it was.
        if (!((currentPickListItem.getProduct().getWithDynamicWeight() != null && currentPickListItem.getProduct().getWithDynamicWeight())
                || task.getInvoice().getDocOrder().getWarehouse().isAllowMoreShipped()
                || checkPickListTotalQuantity(currentPickListItem.getOrderItem().getId()))) {
            currentPickListItem.setFinishQuantity(oldFinishQuantity);
            currentPickListItem.setFinishWeight(oldFinishWeight);
            String msg = String.format(Translation.translate("error.gathering.notallowmoreproduct"),
                    currentPickListItem.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Assignment a = null;

        // With no entity chosen, the row stays with the configuration-step gathering assignment
        // that already lists it. A chosen entity moves it to that entity's assignment.
        if (cbEntity.getValue() == null) {
            a = getAssignmentByPickListItem(currentPickListItem.getId(), StepType.CONFIGURATION, AssignmentType.GATHERING);
        } else {
            a = getAssignmentByEntity(cbEntity.getValue(), StepType.CONFIGURATION, AssignmentType.GATHERING);
        }

        // The pick list, employee and finish date are taken from the assignment, so the row
        // follows whatever the assignment holds.
        currentPickListItem.setPickList(a.getPickList());
        currentPickListItem.setAssignment(a);
        currentPickListItem.setEmployee(a.getEmployee());
        currentPickListItem.setFinishDate(a.getFinishDate());

        // Applied after the assignment's employee is copied, so it only fills a gap and never
        // overrides one.
        if (isProductWeighing && currentPickListItem.getEmployee() == null) {
            currentPickListItem.setEmployee(currEmployee);
        }

        tblPickListItems.refresh();

        // The button stays disabled after posting so the same row is not sent twice by repeated
        // clicks.
        bnPickListItemSave.setDisable(true);

        PostPickListItemRequest req = new PostPickListItemRequest(currentPickListItem, this, "picklistitem_save");
        // one more request is pending
        requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        req.makeRequest();

        // Selection moves on as soon as the request is sent, not when it is answered.
        selectNextPickListItemById(currentPickListItem.getId());

        // Records the row that is now selected, which is the next row, not the one just saved.
        changedPickListItem = (PickListItem) tblPickListItems.getModelTable().getSelectionModel().getSelectedItem();
    }

    public void handlePickListTareItemSave() {

        if (currentPickListTareItem == null) {
            return;
        }

        if (currentPickListTareItem.getPlace().isBlockedOut() || currentPickListTareItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.gathering.placeblocked"),
                    currentPickListTareItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (spIntTareQuantity.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("picklisttareitem.gathering.finishquantity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            spIntTareQuantity.requestFocus();
            spIntTareQuantity.getEditor().end();
            return;
        }

        if (spTareWeight.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("picklisttareitem.gathering.finishweight"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            spTareWeight.requestFocus();
            spTareWeight.getEditor().end();
            return;
        }

        Integer oldFinishQuantity = currentPickListTareItem.getFinishQuantity();
        Double oldFinishWeight = currentPickListTareItem.getFinishWeight();

        // Both values are written, but only the quantity is limited by the check below; the weight
        // is not checked against anything.
        currentPickListTareItem.setFinishQuantity(spIntTareQuantity.getValue());
        currentPickListTareItem.setFinishWeight(spTareWeight.getValue());

        if (!checkPickListTareTotalQuantity(currentPickListTareItem.getOrderTare().getId())) {
            currentPickListTareItem.setFinishQuantity(oldFinishQuantity);
            currentPickListTareItem.setFinishWeight(oldFinishWeight);
            String msg = String.format(Translation.translate("error.gathering.notallowmoretare"),
                    currentPickListItem.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Tare rows always take the assignment of the chosen tare entity; there is no fallback to
        // the current assignment.
        Assignment a = getAssignmentByEntity(cbTareEntity.getValue(), StepType.CONFIGURATION, AssignmentType.GATHERING_TARE);

        // Tare rows hang on the assignment's tare pick list, not its product pick list.
        currentPickListTareItem.setPickList(a.getPickListTare());
        currentPickListTareItem.setAssignment(a);
        currentPickListTareItem.setEmployee(a.getEmployee());
        currentPickListTareItem.setFinishDate(a.getFinishDate());

        tblPickListTareItems.refresh();

        bnPickListTareItemSave.setDisable(true);

        PostPickListTareItemRequest req = new PostPickListTareItemRequest(currentPickListTareItem, this, "picklisttareitem_save");
        // A CountDownLatch cannot count up, so a new latch one higher than the current count
        // replaces it for each request sent.
        requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        req.makeRequest();

        selectNextPickListTareItemById(currentPickListTareItem.getId());

        // As with product rows, this records the newly selected tare row, not the saved one.
        changedPickListTareItem = (PickListTareItem) tblPickListTareItems.getSelectionModel().getSelectedItem();
    }

    // Starts from the controlled (or ordered) quantity and adds what was gathered after control
    private boolean checkPickListAfterControlTotalQuantity(UUID itemId) {
        double itemQuantity = 0;

        TaskOrderItem item = null;

        for (TaskOrderItem oi : orderTaskOrderItemList) {
            if (oi.getOrderItem() != null && oi.getOrderItem().getId().equals(itemId)) {
                item = oi;
                break;
            }
        }

        // The limit is the task's product quantity. Counting starts from the controlled quantity,
        // or from the ordered quantity when no control value is set. Example: control 8 plus
        // after-control rows of 1.5 and 0.5 makes 10, allowed only if the product quantity is at
        // least 10.
        itemQuantity = item.getProductQuantity();

        Double pickListTotalQuantity = item.getControlProductQuantity();

        if (pickListTotalQuantity == null) {
            pickListTotalQuantity = item.getOrderProductQuantity();
        }

        for (PickListItemExpense pickListItemExpense : pickListItemExpenseAfterControlList) {
            if (pickListItemExpense.getOrderItem().getId().equals(itemId)) {
                if (item.getProduct().getUnit().getUnitType() == 2) {
                    if (pickListItemExpense.getFinishWeight() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishWeight();
                    }
                } else {
                    if (pickListItemExpense.getFinishQuantity() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishQuantity();
                    }
                }
            }
        }

        if (pickListTotalQuantity < itemQuantity || Math.abs(pickListTotalQuantity - itemQuantity) < 0.000001) {
            return true;
        }

        return false;
    }

    public void handlePickListItemAfterControlSave() {
        if (currentPickListItemAfterControl == null) {
            return;
        }

        if (!currentPickListItemAfterControl.getProduct().isActiveBoolean()) {
            String msg = String.format(Translation.translate("error.gathering.productblocked"),
                    currentPickListItemAfterControl.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (currentPickListItemAfterControl.getPlace().isBlockedOut() || currentPickListItemAfterControl.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.gathering.placeblocked"),
                    currentPickListItemAfterControl.getPlace().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Double finishValue = null;

        if (currentPickListItemAfterControl.getProductUnit().getUnitType() == 2
                || currentPickListItemAfterControl.getProductUnit().getUnitType() == 3) {
            if (spQuantityAfterControl.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                spQuantityAfterControl.requestFocus();
                spQuantityAfterControl.getEditor().end();
                return;
            }
            finishValue = spQuantityAfterControl.getValue();
        } else {
            if (spIntQuantityAfterControl.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                spIntQuantityAfterControl.requestFocus();
                spIntQuantityAfterControl.getEditor().end();
                return;
            }
            finishValue = spIntQuantityAfterControl.getValue() * 1d;
        }

        Double oldFinishQuantity = currentPickListItemAfterControl.getFinishQuantity();
        Double oldFinishWeight = currentPickListItemAfterControl.getFinishWeight();

        if (currentPickListItemAfterControl.getProductUnit().getUnitType() == 2) {
            currentPickListItemAfterControl.setFinishWeight(finishValue);
        } else {
            currentPickListItemAfterControl.setFinishQuantity(finishValue);
        }

        // Same rule as the gathering save, but the total comes from the after-control list and
        // starts from the controlled quantity.
        if (!((currentPickListItemAfterControl.getProduct().getWithDynamicWeight() != null && currentPickListItemAfterControl.getProduct().getWithDynamicWeight())
                || task.getInvoice().getDocOrder().getWarehouse().isAllowMoreShipped()
                || checkPickListAfterControlTotalQuantity(currentPickListItemAfterControl.getOrderItem().getId()))) {
            currentPickListItemAfterControl.setFinishQuantity(oldFinishQuantity);
            currentPickListItemAfterControl.setFinishWeight(oldFinishWeight);
            String msg = String.format(Translation.translate("error.gathering.notallowmoreproduct"),
                    currentPickListItemAfterControl.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Assignment a = null;

        // After control, assignments are looked up on the control step instead of the
        // configuration step.
        if (cbEntityAfterControl.getValue() == null) {
            a = getAssignmentByPickListItem(currentPickListItemAfterControl.getId(), StepType.CONTROL, AssignmentType.GATHERING);
        } else {
            a = getAssignmentByEntity(cbEntityAfterControl.getValue(), StepType.CONTROL, AssignmentType.GATHERING);
        }

        currentPickListItemAfterControl.setPickList(a.getPickList());
        currentPickListItemAfterControl.setAssignment(a);
        currentPickListItemAfterControl.setEmployee(a.getEmployee());
        currentPickListItemAfterControl.setFinishDate(a.getFinishDate());

        tblPickListItemsAfterControl.refresh();

        bnPickListItemAfterControlSave.setDisable(true);

        PostPickListItemRequest req = new PostPickListItemRequest(currentPickListItemAfterControl, this, "picklistitem_save");
        // Same latch growth as the other saves; all three save handlers share one pending-request
        // count.
        requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        req.makeRequest();

        selectNextPickListItemAfterControlById(currentPickListItemAfterControl.getId());

        changedPickListItemAfterControl = (PickListItem) tblPickListItemsAfterControl.getModelTable().getSelectionModel().getSelectedItem();
    }
}
