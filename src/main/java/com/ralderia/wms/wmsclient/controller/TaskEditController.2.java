package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetControlListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

/**
 * Controller of the task edit dialog for one invoice. The invoice, task and isProductWeighing are
 * read by init, so they must be set before it runs. Its tables report back to this controller as
 * model-table and network callbacks.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object>{

    @FXML
    private ModelTable<Assignment> tblAssignments;

    @FXML
    private ModelTable<TaskEmployeeWork> tblTaskEmployeeWorks;

    @FXML
    private ModelTable<TaskTare> tblTare;

    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItems;

    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItemsAfterControl;

    @FXML
    private ModelTable<PickListTareItemExpense> tblPickListTareItems;

    @FXML
    private SearchableTablePane<ControlListItem> tblControlListItems;

    @FXML
    private ComboBox<ClientStorageArea> cbGatheringArea;

    @FXML
    private Label lOrderEntityWeight;

    @FXML
    private Label lOrderTareWeight;

    @FXML
    private TextField tfOrderEntityWeight;

    @FXML
    private TextField tfOrderTareWeight;

    @FXML
    private Label lTaskWeightWeightProduct;

    @FXML
    private Label lTaskWeightOtherProduct;

    @FXML
    private Label lOrderWeightWeightProduct;

    @FXML
    private Label lOrderWeightOtherProduct;

    @FXML
    private GridPane controlListEditGrid;

    @FXML
    private GridPane pickListEditGrid;

    @FXML
    private GridPane pickListEditGridAfterControl;

    @FXML
    private GridPane pickListTareEditGrid;

    @FXML
    private Button bnAddTaskEmployeeWork;

    @FXML
    private Button bnCloseInvoice;

    @FXML
    private Button bnCloseDocOrder;

    @FXML
    private Button bnFinishGathering;

    @FXML
    private Button bnFinishLoading;

    @FXML
    private Button bnWeight;

    @FXML
    private Button bnPickListItemSave;

    @FXML
    private IntegerSpinner spIntTareQuantity;

    @FXML
    private DoubleSpinner spTareWeight;

    @FXML
    private Button bnPickListTareItemSave;
    
    /**
     * Each current/changed pair works the same way. When a table's selection is cleared, the
     * changed item becomes current again, so an item under edit stays in the editor.
     */
    private PickListItem currentPickListItem;

    private PickListItem changedPickListItem;

    private PickListItem currentPickListItemAfterControl;

    private PickListItem changedPickListItemAfterControl;

    private PickListTareItem currentPickListTareItem;

    private PickListTareItem changedPickListTareItem;

    @FXML
    private ComboBox<Entity> cbEntityControl;

    @FXML
    private DoubleSpinner spFinishTotalWeight;

    @FXML
    private Button bnControlListItemAdd;

    private ControlListItem currentControlListItem;

    private ControlListItem changedControlListItem;

    private Entity currentEntityControl;

    private ClientStorageArea currentGatheringArea;

    @FXML
    private TabPane tabPane;

    @FXML
    private Tab productTab;

    @FXML
    private Tab assignmentTab;

    @FXML
    private Tab employeeWorkTab;

    @FXML
    private Tab pickListTab;

    @FXML
    private Tab pickListTareTab;

    @FXML
    private Tab pickListAfterControlTab;

    @FXML
    private Tab controlListTab;
    
    private DocOrderInvoice invoice;

    private Task task;

    private List<PickListItemExpense> pickListItemExpenseList;

    private AbstractEditDialog stage;

    private Employee currEmployee;

    private boolean permissionTaskToEdit;
    private boolean permissionAssignmentToAdd;
    private boolean permissionPickListItemToEdit;
    private boolean permissionPickListTareItemToEdit;
    private boolean permissionControlListItemToEdit;
    private boolean permissionControlListItemToDelete;

    /**
     * A latch's count cannot be raised, so each new request replaces this field with a fresh latch
     * that has one more count.
     */
    private CountDownLatch requestsToSent;

    private boolean inUnderdeliveryStoragearea;

    private boolean isProductWeighing;

    /**
     * Storage area ids of the current employee, joined with no separator. For example, areas 3 and
     * 12 give "312". Filled only in product-weighing mode.
     */
    private StringBuilder sbGathering = new StringBuilder("");

    /**
     * Builds the dialog from the invoice operation type, the employee's permissions and the
     * invoice status. It removes grids from their parents and registers listeners and
     * accelerators, so it must run once, after the dialog's scene is attached.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        stage.setMainTitleText(invoice.toString());

        // Operation type 1 uses the income labels and keeps no pick-list or control tabs. Every
        // other type uses the expense labels and drops the product tab.
        if (invoice.getType().getOperationType() == 1) {
            lTaskWeightWeightProduct.setText(Translation.translate("task.weightproduct.income"));
            lTaskWeightOtherProduct.setText(Translation.translate("task.otherproduct.income"));
            lOrderWeightWeightProduct.setText(Translation.translate("task.weightproduct.order.income"));
            lOrderWeightOtherProduct.setText(Translation.translate("task.otherproduct.order.income"));

            tabPane.getTabs().remove(pickListTab);
            tabPane.getTabs().remove(pickListTareTab);
            tabPane.getTabs().remove(controlListTab);
            tabPane.getTabs().remove(pickListAfterControlTab);
        } else {
            lTaskWeightWeightProduct.setText(Translation.translate("task.weightproduct.expense"));
            lTaskWeightOtherProduct.setText(Translation.translate("task.otherproduct.expense"));
            lOrderWeightWeightProduct.setText(Translation.translate("task.weightproduct.order.expense"));
            lOrderWeightOtherProduct.setText(Translation.translate("task.otherproduct.order.expense"));

            tabPane.getTabs().remove(productTab);

            tfOrderEntityWeight.setVisible(false);
            tfOrderTareWeight.setVisible(false);
            lOrderEntityWeight.setVisible(false);
            lOrderTareWeight.setVisible(false);

            // Product weighing leaves the pick list as the only one of these tabs and opens on it.
            if (isProductWeighing) {
                tabPane.getTabs().remove(assignmentTab);
                tabPane.getTabs().remove(employeeWorkTab);
                tabPane.getTabs().remove(pickListTareTab);
                tabPane.getTabs().remove(controlListTab);
                tabPane.getTabs().remove(pickListAfterControlTab);

                tabPane.getSelectionModel().select(pickListTab);
            }

            // Choosing a gathering area reloads its pick list items. Clearing the choice empties
            // the table.
            cbGatheringArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                currentGatheringArea = newValue;
                if (newValue != null) {
                    loadPickListItemsForArea();
                } else {
                    tblPickListItems.clear();
                }
            });

            ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense_short");
            tblPickListItems.init(metaData, this);
            tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
            tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);

            metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense_aftercontrol_short");
            tblPickListItemsAfterControl.init(metaData, this);
            tblPickListItemsAfterControl.getModelTable().updateWidth(tblPickListItemsAfterControl.getWidth());
            tblPickListItemsAfterControl.getModelTable().setCursor(Cursor.DEFAULT);

            if (!invoice.isControlExecutable()) {
                // In product-weighing mode these tabs were already removed above.
                if (!isProductWeighing) {
                    tabPane.getTabs().remove(controlListTab);
                    tabPane.getTabs().remove(pickListAfterControlTab);
                }
            } else {
                metaData = ModelMetaDataCache.getInstance().get("controllistitem_expense_control");
                tblControlListItems.init(metaData, this);
                tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
                tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);

                cbEntityControl.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                    currentEntityControl = newValue;
                    if (newValue != null) {
                        // Only a control-step, control-type assignment whose start or finish
                        // entity is the chosen one triggers a load.
                        Assignment assignment = getAssignmentByEntity(newValue, StepType.CONTROL, AssignmentType.CONTROL);
                        if (assignment != null && assignment.getControlList() != null) {
                            Assignment finalAssignment = assignment;
                            // The request is built and sent on the FX thread after the current
                            // selection event completes.
                            Platform.runLater(() -> {
                                GetControlListRequest req = new GetControlListRequest(finalAssignment.getControlList().getId(), this, "controllist");
                                // requestsToSent must already be non-null here. Code still holding
                                // the previous latch keeps its old count.
                                requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
                                req.makeRequest();
                            });
                        }
                    } else {
                        tblControlListItems.clear();
                        bnControlListItemAdd.setVisible(false);
                    }
                });
            }
        }

        // Every permission check below depends on the session employee.
        currEmployee = Session.getInstance().getEmployee();

        if (isProductWeighing) {
            for (StorageArea sa : currEmployee.getAreas()) {
                sbGathering.append(sa.getId().toString());
            }
        }

        inUnderdeliveryStoragearea = false;
        // Only income invoices qualify. The doc order's storage area is compared by id with the
        // warehouse's underdelivery area and underdelivery-to area, and an area that is null is
        // skipped.
        if (invoice.getType().getOperationType() == 1 && invoice.getDocOrder().getStorageArea() != null &&
                ((invoice.getDocOrder().getWarehouse().getUnderdeliveryArea() != null && invoice.getDocOrder().getStorageArea().getId().equals(invoice.getDocOrder().getWarehouse().getUnderdeliveryArea().getId())) ||
                (invoice.getDocOrder().getWarehouse().getUnderdeliveryAreaTo() != null && invoice.getDocOrder().getStorageArea().getId().equals(invoice.getDocOrder().getWarehouse().getUnderdeliveryAreaTo().getId())))) {
            inUnderdeliveryStoragearea = true;
        }

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("assignment");
        if (inUnderdeliveryStoragearea) {
            tblAssignments.init(metaData, this, true);
        } else {
            tblAssignments.init(metaData, this);
        }

        metaData = ModelMetaDataCache.getInstance().get("task_employee_work");
        tblTaskEmployeeWorks.init(metaData, this);
        tblTaskEmployeeWorks.updateWidth(tblTaskEmployeeWorks.getWidth());
        tblTaskEmployeeWorks.setCursor(Cursor.DEFAULT);

        if (invoice.getType().getOperationType() == 1) {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_income");
        } else {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_expense");
        }
        tblTare.init(metaData, this);

        permissionAssignmentToAdd = false;
        if (currEmployee.havePermission("assignment", EmployeePermissions.Permission.WRITE)) {
            permissionAssignmentToAdd = true;
        }

        // Adding employee work needs assignment write permission and is never offered in an
        // underdelivery area.
        if (!permissionAssignmentToAdd || inUnderdeliveryStoragearea) {
            bnAddTaskEmployeeWork.setVisible(false);
        }

        permissionPickListItemToEdit = false;
        if (currEmployee.havePermission("picklistitem", EmployeePermissions.Permission.WRITE)) {
            permissionPickListItemToEdit = true;
        }

        permissionPickListTareItemToEdit = false;
        if (currEmployee.havePermission("picklisttareitem", EmployeePermissions.Permission.WRITE)) {
            permissionPickListTareItemToEdit = true;
        }

        permissionControlListItemToEdit = false;
        if (currEmployee.havePermission("controllistitem", EmployeePermissions.Permission.WRITE)) {
            permissionControlListItemToEdit = true;
        }

        permissionControlListItemToDelete = false;
        if (currEmployee.havePermission("controllistitem", EmployeePermissions.Permission.DELETE)) {
            permissionControlListItemToDelete = true;
        }

        // Saving pick-list or tare items needs assignment write permission as well as write
        // permission on the item itself.
        bnPickListItemSave.setVisible(permissionAssignmentToAdd && permissionPickListItemToEdit);
        bnPickListTareItemSave.setVisible(permissionAssignmentToAdd && permissionPickListTareItemToEdit);

        permissionTaskToEdit = false;
        if (currEmployee.havePermission("task", EmployeePermissions.Permission.WRITE)) {
            permissionTaskToEdit = true;
        }

        // Close buttons never appear for operation types 0 and 3, or without task write
        // permission. An order flag of 0 hides only the invoice close button.
        if (!permissionTaskToEdit || (invoice.getType().getOperationType() == 0 || invoice.getType().getOperationType() == 3)) {
            bnCloseInvoice.setVisible(false);
            bnCloseDocOrder.setVisible(false);
        } else {
            if (invoice.getDocOrder().getOrderFlag() == 0) {
                bnCloseInvoice.setVisible(false);
            }
        }

        // This is cleared after the close buttons are decided. An underdelivery area therefore
        // keeps the close buttons but loses all editing that follows.
        if (inUnderdeliveryStoragearea) {
            permissionTaskToEdit = false;
        }

        // Gathering edits need task and pick-list write permission, a non-income type, and a
        // selection status. Otherwise the editor grids are detached from their BorderPane parents
        // instead of hidden.
        if (!permissionTaskToEdit || !permissionPickListItemToEdit || invoice.getType().getOperationType() == 1 ||
                (!invoice.getStatus().getId().equals("FOR_SELECTION") && !invoice.getStatus().getId().equals("SELECTION_PROCESS"))) {
            bnFinishGathering.setVisible(false);
            ((BorderPane) pickListEditGrid.getParent()).getChildren().remove(pickListEditGrid);
            ((BorderPane) pickListTareEditGrid.getParent()).getChildren().remove(pickListTareEditGrid);
        }


        if (!permissionTaskToEdit || !permissionControlListItemToEdit || invoice.getType().getOperationType() == 1 || !invoice.isControlExecutable() ||
                (!invoice.getStatus().getId().equals("FOR_CONTROL") && !invoice.getStatus().getId().equals("CONTROL_PROCESS"))) {
            ((BorderPane) controlListEditGrid.getParent()).getChildren().remove(controlListEditGrid);
            ((BorderPane) pickListEditGridAfterControl.getParent()).getChildren().remove(pickListEditGridAfterControl);
            // The total weight spinner stays visible but cannot be edited.
            spFinishTotalWeight.setDisable(true);
        }

        if (!permissionTaskToEdit || invoice.getType().getOperationType() == 1 ||
                (!invoice.getStatus().getId().equals("FOR_LOADING") && !invoice.getStatus().getId().equals("LOADING_PROCESS"))) {
            bnFinishLoading.setVisible(false);
        }

        // The selection listener is registered only when editing is possible. Otherwise
        // currentPickListItem is never set from the table.
        if (permissionTaskToEdit && permissionPickListItemToEdit && invoice.getType().getOperationType() != 1 &&
                (invoice.getStatus().getId().equals("FOR_SELECTION") || invoice.getStatus().getId().equals("SELECTION_PROCESS"))) {
            tblPickListItems.getModelTable().getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentPickListItem = newValue;
                        } else if (changedPickListItem != null) {
                            currentPickListItem = changedPickListItem;
                        } else {
                            currentPickListItem = null;
                        }
                        updateCurrentPickListItemParams();
                    });
        }

        if (permissionTaskToEdit && permissionPickListItemToEdit && invoice.getType().getOperationType() != 1 &&
                (invoice.getStatus().getId().equals("FOR_CONTROL") || invoice.getStatus().getId().equals("CONTROL_PROCESS"))) {
            tblPickListItemsAfterControl.getModelTable().getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentPickListItemAfterControl = newValue;
                        } else if (changedPickListItemAfterControl != null) {
                            currentPickListItemAfterControl = changedPickListItemAfterControl;
                        } else {
                            currentPickListItemAfterControl = null;
                        }
                        updateCurrentPickListItemAfterControlParams();
                    });
        }

        if (permissionTaskToEdit && permissionPickListTareItemToEdit && invoice.getType().getOperationType() != 1 &&
                (invoice.getStatus().getId().equals("FOR_SELECTION") || invoice.getStatus().getId().equals("SELECTION_PROCESS"))) {
            tblPickListTareItems.getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentPickListTareItem = newValue;
                        } else if (changedPickListTareItem != null) {
                            currentPickListTareItem = changedPickListTareItem;
                        } else {
                            currentPickListTareItem = null;
                        }
                        updateCurrentPickListTareItemParams();
                    });

            // Tare weight follows the quantity times the weight of the selected tare type
            spIntTareQuantity.valueProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    if (currentPickListTareItem != null && currentPickListTareItem.getTareType() != null && currentPickListTareItem.getTareType().getWeight() != 0.0) {
                        spTareWeight.getValueFactory().setValue(currentPickListTareItem.getTareType().getWeight() * newValue.intValue());
                    } else {
                        spTareWeight.getValueFactory().setValue(0.0);
                    }
                } else {
                    spTareWeight.getValueFactory().setValue(0.0);
                }
            });
        }

        if (permissionTaskToEdit && permissionControlListItemToEdit && invoice.getType().getOperationType() != 1 &&
                invoice.isControlExecutable() &&
                (invoice.getStatus().getId().equals("FOR_CONTROL") || invoice.getStatus().getId().equals("CONTROL_PROCESS"))) {
            tblControlListItems.getModelTable().getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentControlListItem = newValue;
                        } else if (changedControlListItem != null) {
                            currentControlListItem = changedControlListItem;
                        } else {
                            currentControlListItem = null;
                        }
                        updateCurrentControlListItemParams();

                    });

        }

        // This checks visibility as decided above. Because ALT_ANY ignores the Alt state, F fires
        // the button with or without Alt.
        if (bnFinishGathering.isVisible()) {
            bnFinishGathering.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F, KeyCombination.ALT_ANY), new Runnable() {
                @Override
                public void run() {
                    bnFinishGathering.fire();
                }
            });
        }

        // W, with or without Alt, triggers weighing only in product-weighing mode with task edit
        // permission.
        if (isProductWeighing && permissionTaskToEdit) {
            bnWeight.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.W, KeyCombination.ALT_ANY), new Runnable() {
                @Override
                public void run() {
                    bnWeight.fire();
                }
            });
        }

        // Content loads last, so the listeners and visibility set above are in place when the data
        // arrives.
        refreshContent();
    }

    /**
     * Returns the first assignment of the task that matches, or null if none does. A non-null
     * entity matches by id against the start or finish entity. A null entity matches only
     * assignments that have neither. A null step type or assignment type matches any.
     */
    private Assignment getAssignmentByEntity(Entity entity, StepType stepType, AssignmentType assignmentType) {
        for (Assignment a : task.getAssignments()) {
            if (((entity != null && ((a.getStartEntity() != null && a.getStartEntity().getId().equals(entity.getId())) ||
                    (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(entity.getId())))) ||
                    (entity == null && a.getStartEntity() == null && a.getFinishEntity() == null)) &&
                    (stepType == null || a.getStep().getStepType().equals(stepType)) &&
                    (assignmentType == null || a.getType().equals(assignmentType))) {
                return a;
            }
        }
        return null;
    }

    // True only when the assignment's pick list has exactly one item and that item is a full entity
    private boolean isAssignmentFullEntity(Assignment a) {
        // An assignment without a pick list or a finish entity is never a full entity. Items are
        // matched to the assignment by pick list id, so pickListItemExpenseList must already be
        // loaded.
        if (a.getPickList() != null && a.getFinishEntity() != null) {
            int n = 0;
            PickListItemExpense item = null;
            for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
                if (pickListItemExpense.getPickList().getId().equals(a.getPickList().getId())) {
                    item = pickListItemExpense;
                    n ++;
                }
            }

            // Zero items or more than one item both count as not full.
            if (n != 1) {
                return false;
            }

            return item.isFullEntity();
        }
        return false;
    }

}
