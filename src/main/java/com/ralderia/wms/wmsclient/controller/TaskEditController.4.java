package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ListEqualsUtils;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskStepStatus;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.DatePickerExt;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    @FXML
    private ModelTable<TaskEmployeeWork> tblTaskEmployeeWorks;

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
    private DoubleSpinner spQuantity;
    @FXML
    private IntegerSpinner spIntQuantity;
    @FXML
    private ComboBox<Entity> cbEntity;
    
    //текущая строка накладной на комплектации
    private PickListItem currentPickListItem;
    private PickListItem changedPickListItem;
    
    @FXML
    private TextField tfProductArticuleNumberControl;
    @FXML
    private TextField tfProductControl;
    @FXML
    private TextField tfBatchControl;
    @FXML
    private DatePickerExt dpManufactureDateControl;
    @FXML
    private DatePickerExt dpExpirationDateControl;
    @FXML
    private TextField ftQualityControl;
    @FXML
    private TextField tfOrderQuantityControl;
    @FXML
    private TextField tfProductUnitControl;
    @FXML
    private TextField tfStartQuantityControl;
    @FXML
    private DoubleSpinner spQuantityControl;
    @FXML 
    private IntegerSpinner spIntQuantityControl;
    @FXML
    private ComboBox<Entity> cbEntityControl;
    @FXML
    private Button bnControlListItemDefect;
    @FXML
    private Button bnControlListItemSave;

    private ControlListItem currentControlListItem;
    private ControlListItem changedControlListItem;

    //данные о контролях (не обработанные)
    private Entity currentEntityControl;
    private Integer controlIntValue;
    private Double controlDoubleValue;
    
    private ClientStorageArea currentGatheringArea;

    private Task task;
    private List<PickListItemExpense> pickListItemExpenseList;
    private ControlList controlList;
    
    private Employee currEmployee;
    private int stepFrom;
    private int stepCount;
    private boolean isProductWeighing;
    
    private StringBuilder sbGathering = new StringBuilder("");
    
    private ListEqualsUtils listEqualsUtils = new ListEqualsUtils();

    /**
     * Fills the control fields from currentControlListItem. Null clears them, hides both buttons
     * and disables the spinners. Once the control list has a finish total weight the item is
     * read-only.
     */
    private void updateCurrentControlListItemParams() {
        if (currentControlListItem == null) {
            tfProductArticuleNumberControl.setText("");
            tfProductControl.setText("");
            tfBatchControl.setText("");
            dpManufactureDateControl.setValue(null);
            dpExpirationDateControl.setValue(null);
            ftQualityControl.setText("");
            tfOrderQuantityControl.setText("");
            tfProductUnitControl.setText("");
            tfStartQuantityControl.setText("");
            spQuantityControl.getValueFactory().setValue(0.0);
            spIntQuantityControl.getValueFactory().setValue(0);
            
            bnControlListItemSave.setVisible(false);
            bnControlListItemDefect.setVisible(false);
            spQuantityControl.setDisable(true);
            spIntQuantityControl.setDisable(true);
        } else {
            tfProductArticuleNumberControl.setText(currentControlListItem.getProductArticleNumber());
            tfProductControl.setText(currentControlListItem.getProductName());
            tfBatchControl.setText(currentControlListItem.getFinishBatch() != null ? currentControlListItem.getFinishBatch() : "");
            dpManufactureDateControl.setValue(currentControlListItem.getFinishManufactureDate());
            dpExpirationDateControl.setValue(currentControlListItem.getFinishExpirationDate());
            ftQualityControl.setText(currentControlListItem.getFinishQuality() != null ? currentControlListItem.getFinishQuality().getName() : "");
            tfOrderQuantityControl.setText(currentControlListItem.getItemQuantity() != null ?
                    String.format("%.3f", currentControlListItem.getItemQuantity()) : "");
            tfProductUnitControl.setText(currentControlListItem.getProductUnit().getUnitName());
            tfStartQuantityControl.setText(currentControlListItem.getProductStartQuantity() != null ?
                    String.format("%.3f", currentControlListItem.getProductStartQuantity()) : "");
            
            // unit types 2 (weight) and 3 use the fractional spinner, all others the integer one
            if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2
                    || currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
                if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2) {
                    if (currentControlListItem.getFinishWeight() != null) {
                        spQuantityControl.getValueFactory().setValue(currentControlListItem.getFinishWeight());
                    } else {
                        spQuantityControl.getValueFactory().setValue(0.0);
                    }
                }
                if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
                    if (currentControlListItem.getFinishQuantity() != null) {
                        spQuantityControl.getValueFactory().setValue(currentControlListItem.getFinishQuantity());
                    } else {
                        spQuantityControl.getValueFactory().setValue(0.0);
                    }
                }
                spQuantityControl.setVisible(true);
                spIntQuantityControl.setVisible(false);
                // Puts the caret after the shown value so typing continues from it.
                spQuantityControl.requestFocus();
                spQuantityControl.getEditor().end();
            } else {
                // Quantity is truncated for the integer spinner, so 2.7 shows as 2.
                if (currentControlListItem.getFinishQuantity() != null) {
                    spIntQuantityControl.getValueFactory().setValue(currentControlListItem.getFinishQuantity().intValue());
                } else {
                    spIntQuantityControl.getValueFactory().setValue(0);
                }
                spQuantityControl.setVisible(false);
                spIntQuantityControl.setVisible(true);
                spIntQuantityControl.requestFocus();
                spIntQuantityControl.getEditor().end();
            }

            if (controlList.getFinishTotalWeight() == null) {
                bnControlListItemSave.setVisible(true);
                // The defect button is shown only for items linked to an order item.
                bnControlListItemDefect.setVisible(currentControlListItem.getOrderItem() != null);
                spQuantityControl.setDisable(false);
                spIntQuantityControl.setDisable(false);
            } else {
                bnControlListItemSave.setVisible(false);
                bnControlListItemDefect.setVisible(false);
                spQuantityControl.setDisable(true);
                spIntQuantityControl.setDisable(true);
            }
        }
    }
    
    /**
     * Builds one row per employee and step from assignments that have an employee and a finish
     * date. The count is the number of such assignments, the start is the earliest non-null start
     * and the finish is the latest finish. For example, two runs of 10:00–10:05 and 10:20–10:30
     * give count 2, start 10:00 and finish 10:30.
     */
    private void tblTaskEmployeeWorksUpdateData () {

        List<TaskEmployeeWork> list = new ArrayList<>();
        for (int i = 0; i < task.getAssignments().size(); i++) {
            Assignment assignment = task.getAssignments().get(i);

            if (assignment.getEmployee() != null 
                    && assignment.getFinishDate() != null) {
                Employee curentEmployee = assignment.getEmployee();
                Step currentStep = assignment.getStep();

                TaskEmployeeWork taskEmployeeWork = null;
                for (TaskEmployeeWork work : list) {
                    // Rows are matched by employee and step ids, not by object identity.
                    if (work.getEmployee().getId().equals(curentEmployee.getId()) 
                            && work.getStep().getId().equals(currentStep.getId())) {
                        taskEmployeeWork = work;
                        break;
                    }
                }
                if (taskEmployeeWork == null) {
                    taskEmployeeWork = new TaskEmployeeWork();
                    taskEmployeeWork.setEmployee(curentEmployee);
                    taskEmployeeWork.setStep(currentStep);
                    taskEmployeeWork.setTask(task);
                    
                    list.add(taskEmployeeWork);
                }
                
                taskEmployeeWork.setCount(taskEmployeeWork.getCount() + 1);

                if (assignment.getStartDate() != null) {
                    if (taskEmployeeWork.getStartDate() == null 
                            || (taskEmployeeWork.getStartDate() != null && assignment.getStartDate().isBefore(taskEmployeeWork.getStartDate()))) {
                        taskEmployeeWork.setStartDate(assignment.getStartDate());
                    }
                }

                if (taskEmployeeWork.getFinishDate() == null 
                        || (taskEmployeeWork.getFinishDate() != null && assignment.getFinishDate().isAfter(taskEmployeeWork.getFinishDate()))) {
                    taskEmployeeWork.setFinishDate(assignment.getFinishDate());
                }

            }
        }
        
        ObservableList<TaskEmployeeWork> workrows = FXCollections.observableArrayList(list);
        // Rows are replaced only when their content differs, so an unchanged refresh does not
        // reset the table's selection.
        if (!listEqualsUtils.listEquals(tblTaskEmployeeWorks.getItems(), workrows)) {
            tblTaskEmployeeWorks.getItems().clear();
            tblTaskEmployeeWorks.setItems(workrows);
        }
    }

    /**
     * An employee may be added to the step in two cases. For a step that is not a scan-unit step,
     * any unfinished status for it is enough. Otherwise the step must have assignments, with more
     * of them in status "NEW" than there are unfinished statuses. For example, 3 NEW assignments
     * against 1 unfinished status gives true, and 1 against 1 gives false.
     */
    private boolean stepSetEmployeeAllow(Step step) {
        int notFinishedEmployeeCount = 0;
        for (TaskStepStatus status : task.getStatuses()) {
            if (status.getStep().getId().equals(step.getId()) && !status.isFinished()) {
                notFinishedEmployeeCount++;
            }
        }
        if (!step.isScanUnit()) {
            if (notFinishedEmployeeCount > 0) {
                return true;
            }
        }
        
        int assignmentsCount = 0;
        int newAssignmentsCount = 0;
        for (Assignment assignment : task.getAssignments()) {
            if (assignment.getStep().getId().equals(step.getId())) {
                assignmentsCount++;
                if (assignment.getStatus().getId().equals("NEW")) {
                    newAssignmentsCount++;
                }
            }
        }
        // A step with no assignments at all never allows adding.
        if (assignmentsCount == 0) {
            return false;
        } else if (newAssignmentsCount > notFinishedEmployeeCount) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks the workflow steps from stepFrom up to, but not including, stepFrom + stepCount. A
     * stepCount of 0 gives false.
     */
    private boolean anyStepsSetEmployeeAllow() {
        for (int i=stepFrom; i < stepFrom + stepCount; i++) {
            Step step = task.getWorkflow().getSteps().get(i);
            if (stepSetEmployeeAllow(step)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the row with the given id and scrolls to it. If the id is not found, n ends at the
     * last index, so the table scrolls to the last row without selecting it.
     */
    private void selectPickListItemById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItems.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                tblPickListItems.getModelTable().getSelectionModel().select(pickListItemExpense);
                break;
            }
        }
        tblPickListItems.getModelTable().scrollTo(n);
    }

    private void selectPickListItemAfterControlById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItemsAfterControl.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                tblPickListItemsAfterControl.getModelTable().getSelectionModel().select(pickListItemExpense);
                break;
            }
        }
        tblPickListItemsAfterControl.getModelTable().scrollTo(n);
    }

    private void selectPickListTareItemById(UUID id) {
        int n = -1;
        for (PickListTareItemExpense pickListTareItemExpense : tblPickListTareItems.getItems()) {
            n++;
            if (pickListTareItemExpense.getId().equals(id)) {
                tblPickListTareItems.getSelectionModel().select(pickListTareItemExpense);
                break;
            }
        }
        tblPickListTareItems.scrollTo(n);
    }

    private void selectControlListItemById(UUID id) {
        int n = -1;
        for (ControlListItem controlListItem : tblControlListItems.getItems()) {
            n++;
            if (controlListItem.getId().equals(id)) {
                tblControlListItems.getModelTable().getSelectionModel().select(controlListItem);
                break;
            }
        }
        tblControlListItems.getModelTable().scrollTo(n);
    }

    /**
     * Selects the row after the one with the given id and stays on the last row when the id is
     * last. With 5 rows, id at index 2 selects 3 and id at index 4 selects 4. An unknown id also
     * ends on the last row, and an empty table selects index -1.
     */
    private void selectNextPickListItemById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItems.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                break;
            }
        }
        if (tblPickListItems.getItems().size() > n + 1) {
            n++;
        }
        tblPickListItems.getModelTable().getSelectionModel().select(n);
    }

    private void selectNextPickListItemAfterControlById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItemsAfterControl.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                break;
            }
        }
        if (tblPickListItemsAfterControl.getItems().size() > n + 1) {
            n++;
        }
        tblPickListItemsAfterControl.getModelTable().getSelectionModel().select(n);
    }

    private void selectNextPickListTareItemById(UUID id) {
        int n = -1;
        for (PickListTareItemExpense pickListTareItemExpense : tblPickListTareItems.getItems()) {
            n++;
            if (pickListTareItemExpense.getId().equals(id)) {
                // This selection is replaced by the final select(n) below.
                tblPickListTareItems.getSelectionModel().select(pickListTareItemExpense);
                break;
            }
        }
        if (tblPickListTareItems.getItems().size() > n + 1) {
            n++;
        }
        tblPickListTareItems.getSelectionModel().select(n);
    }

    private void selectNextControlListItemById(UUID id) {
        int n = -1;
        for (ControlListItem controlListItem : tblControlListItems.getItems()) {
            n++;
            if (controlListItem.getId().equals(id)) {
                break;
            }
        }
        if (tblControlListItems.getItems().size() > n + 1) {
            n++;
        }
        tblControlListItems.getModelTable().getSelectionModel().select(n);
    }
    
    /**
     * Records an unsaved edit of the current control item in controlDoubleValue or controlIntValue
     * only when the spinner differs from the stored finish value by more than 1e-06. Both are
     * reset to null first, so no value carries over from an earlier item. The entity combo is then
     * rebuilt from the finish entities of CONFIGURATION assignments.
     */
    private void loadEntityControlList() {
        controlDoubleValue = null;
        controlIntValue = null;
        if (currentControlListItem != null) {
            changedControlListItem = currentControlListItem;
            if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2
                    || currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
                // Unit type 2 compares against the finish weight and type 3 against the finish
                // quantity. A null stored value records nothing, even when the spinner is
                // non-zero.
                if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2 
                        && currentControlListItem.getFinishWeight() != null
                        && Math.abs(currentControlListItem.getFinishWeight().doubleValue() 
                                - spQuantityControl.getValue().doubleValue()) > 1e-06
                ) {
                    controlDoubleValue = spQuantityControl.getValue();
                } else if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3 
                        && currentControlListItem.getFinishQuantity() != null
                        && Math.abs(currentControlListItem.getFinishQuantity().doubleValue() 
                                - spQuantityControl.getValue().doubleValue()) > 1e-06
                ) {
                    controlDoubleValue = spQuantityControl.getValue();
                }
            } else {
                // The integer spinner is compared with the stored quantity as a double: stored 3.0
                // and spinner 4 differ by 1, so controlIntValue becomes 4.
                if (currentControlListItem.getFinishQuantity() != null
                    && Math.abs(currentControlListItem.getFinishQuantity().doubleValue()
                                - spIntQuantityControl.getValue().intValue()) > 1e-06
                ) {
                    controlIntValue = spIntQuantityControl.getValue();
                }
            }
        } else {
            // With no current item, the table selection is taken instead, which may itself be
            // null.
            currentControlListItem = tblControlListItems.getModelTable().getSelectionModel().getSelectedItem();
        }
        
        cbEntityControl.getItems().clear();
        for (Assignment a : task.getAssignments()) {
            if (a.getStep().getStepType().equals(StepType.CONFIGURATION)){
                // Nothing is deduplicated, so an entity finished by several configuration
                // assignments is listed several times.
                cbEntityControl.getItems().add(a.getFinishEntity());
            }
        }

        // Preselects only when no entity is current and there is exactly one choice.
        if (currentEntityControl == null && cbEntityControl.getItems().size() == 1) {
            cbEntityControl.getSelectionModel().select(cbEntityControl.getItems().get(0));
        }
    }
    
    /**
     * Row numbers are 1-based list positions and overwrite earlier numbers, so three items get 1,
     * 2 and 3.
     */
    private void setItemRowNum(List<TaskOrderItem> list) {
        for (int i = 0; i < list.size(); i++) {
            TaskOrderItem taskOrderItem = list.get(i);
            taskOrderItem.setItemRowNum(i + 1);
        }
    }
    
    private void setTareRowNum(List<TaskTare> list) {
        for (int i = 0; i < list.size(); i++) {
            TaskTare taskTare = list.get(i);
            taskTare.setItemRowNum(i + 1);
        }
    }
    
    private void setControlItemRowNum(List<ControlListItem> list) {
        for (int i = 0; i < list.size(); i++) {
            ControlListItem taskControlListItem = list.get(i);
            taskControlListItem.setItemRowNum(i + 1);
        }
    }
    
    private void setPickItemRowNum(List<PickListItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            PickListItemExpense taskPickListItem = list.get(i);
            taskPickListItem.setItemRowNum(i + 1);
        }
    }

    private void setPickTareItemRowNum(List<PickListTareItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            PickListTareItemExpense taskPickListTareItem = list.get(i);
            taskPickListTareItem.setItemRowNum(i + 1);
        }
    }

    /**
     * Syncs the area combo in place instead of replacing its items, so a selected area that still
     * qualifies stays selected. The removal loop runs backwards so removing an entry does not
     * shift the entries still to be checked.
     */
    private void loadGatheringAreas() {
        //удаляем несовпадающие
        for (int i = cbGatheringArea.getItems().size() - 1; i >= 0; i--) {
            ClientStorageArea area = cbGatheringArea.getItems().get(i);
            boolean findArea = false;
            for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
                // With product weighing on, an area qualifies only through items that are
                // unassigned or assigned to the current employee and whose area id occurs in the
                // sbGathering text. Without weighing, every item's area qualifies.
                if ((!isProductWeighing 
                        || pickListItemExpense.getEmployee() == null || pickListItemExpense.getEmployee().getId().equals(currEmployee.getId()))
                        && (pickListItemExpense.getArea().getId().equals(area.getId()) 
                        && (!isProductWeighing || sbGathering.toString().indexOf(pickListItemExpense.getArea().getId().toString()) >= 0))
                ) {
                    //совпали - не удаляем
                    findArea = true;
                    break;
                }
            }

            if (!findArea) {
                //можно удалить зону - не совпадает с заданиями
                cbGatheringArea.getItems().remove(area);
                // Clears the current area when it is removed, so the selection logic below treats
                // it as none.
                if (currentGatheringArea != null && currentGatheringArea.getId().equals(area.getId())) {
                    currentGatheringArea = null;
                }
            }
        }
        //добавляем непересекающиеся
        for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
            // Must apply the same filter as the removal loop, otherwise an area would be added and
            // removed on alternate calls.
            if ((!(isProductWeighing) || pickListItemExpense.getEmployee() == null || pickListItemExpense.getEmployee().getId().equals(currEmployee.getId()))
            && !(isProductWeighing && sbGathering.toString().indexOf(pickListItemExpense.getArea().getId().toString()) < 0)) {
                boolean findArea = false;
                for (ClientStorageArea area : cbGatheringArea.getItems()) {
                    if (pickListItemExpense.getArea().getId().equals(area.getId())) {
                        findArea = true;
                        break;
                    }
                }
                if (!findArea) {
                    // A new wrapper is created for each area, so areas are matched by id and never
                    // by object identity.
                    ClientStorageArea area = new ClientStorageArea(pickListItemExpense.getArea());
                    cbGatheringArea.getItems().add(area);
                }
            }
        }
        
        // Auto-selects the only area. If an area is already current and still selected, its items
        // are reloaded.
        if (currentGatheringArea == null) {
            if (cbGatheringArea.getItems().size() == 1) {
                cbGatheringArea.getSelectionModel().select(cbGatheringArea.getItems().get(0));                
            }
        } else {
            if (cbGatheringArea.getSelectionModel().getSelectedItem().
                    getId().equals(currentGatheringArea.getId())) {
                loadPickListItemsForArea();
            }
        }
    }

    /**
     * Shows the items of the current gathering area, or none when no area is current. When the
     * rows are unchanged, only the detail fields are refreshed.
     */
    private void loadPickListItemsForArea() {
        List<PickListItemExpense> list = new ArrayList<>();
        if (currentGatheringArea != null) {
            for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
                if (pickListItemExpense.getArea().getId().equals(currentGatheringArea.getId())) {
                    list.add(pickListItemExpense);
                }
            }
        }
        setPickItemRowNum(list);

        ObservableList<PickListItemExpense> pickListItemExpenserows = FXCollections.observableArrayList(list);
        
        if (!listEqualsUtils.listEquals(tblPickListItems.getItems(), pickListItemExpenserows)) {
            Entity currentEntity = null;
            Integer intValue = null;
            Double doubleValue = null;
            
            // Before the rows are replaced, saves the entity and spinner values of the item being
            // edited, because replacing rows can change the selection and reset the inputs. The
            // changedPickListItem guard means an already captured item is not captured again.
            if (changedPickListItem == null && currentPickListItem != null) {
                changedPickListItem = currentPickListItem;
                currentEntity = cbEntity.getValue();
                intValue = spIntQuantity.getValue();
                doubleValue = spQuantity.getValue();
            }

            tblPickListItems.clear();
            tblPickListItems.setItems(pickListItemExpenserows);
            tblPickListItems.refresh();

            viewGatheringWeight();
            
            if (currentPickListItem != null) {
                // Cleared before reselecting, so the row pairs with the restored inputs.
                changedPickListItem = null;
                selectPickListItemById(currentPickListItem.getId());
                if (cbEntity.getValue() == null && currentEntity != null) {
                    cbEntity.getSelectionModel().select(currentEntity);
                }
                // Restores saved values only into empty inputs, and only non-zero ones: a saved 5
                // is put back if the spinner now shows 0, but a value of 3 already entered stays.
                if ((spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0)
                        && intValue != null && Math.abs(intValue) > 1e-06
                ) {
                    spIntQuantity.getValueFactory().setValue(intValue);
                }
                if ((spQuantity.getValue() == null || Math.abs(spQuantity.getValue().doubleValue()) < 1e-06)
                        && doubleValue != null && Math.abs(doubleValue) > 1e-06
                ) {
                    spQuantity.getValueFactory().setValue(doubleValue);
                }
            }

            // Falls back to the first row when nothing is selected.
            if (tblPickListItems.getModelTable().getSelectionModel().getSelectedItem() == null
                    && tblPickListItems.getItems().size() > 0) {
                tblPickListItems.getModelTable().getSelectionModel().select(tblPickListItems.getItems().get(0));
            }
        } else {
            updateCurrentPickListItemParams();
        }
    }

}
