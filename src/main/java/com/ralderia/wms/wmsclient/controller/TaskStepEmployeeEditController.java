/*
 * Backs a dialog that assigns employees to the steps of a task. The caller passes the step
 * assignments, init fills the step combo box, and selecting a step loads that step's count and
 * employees into the spinner and table and snapshots it. The count spinner caps the table, and the
 * add button is shown only while there is room. handleSave fills a copy of the selected assignment
 * from the controls and posts it; the response refreshes the snapshot, sends a message through the
 * session's update endpoint and closes the dialog. canBeClosed compares the current values with
 * the snapshot to warn about unsaved changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.TaskStepEmployee;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostTaskStepEmployeeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

public class TaskStepEmployeeEditController implements EditController, NetworkCallback<Object>,
                                                       ModelTableController<Employee> {
    private static final String REQ_TASK_STEP_EMPLOYEE_SAVE = "task_step_employee_save";
    @FXML
    public ComboBox<Step> cbStep;
    @FXML
    public IntegerSpinner spCount;
    @FXML
    public ModelTable<Employee> tblEmployees;
    @FXML
    public Button bnAddEmployee;
    @FXML
    public Button bnExportEmployee;
    @FXML
    public Button bnSave;
    private AbstractEditDialog stage;
    private List<TaskStepEmployee> taskStepEmployeeList;
    /**
     * Comma-separated ids of the employees flagged as not safe to delete in any passed assignment;
     * built by setTaskStepEmployeeList.
     */
    private String notSafeToDeleteIds;
    /**
     * Assignment of the selected step; it stays null until a step is chosen.
     */
    private TaskStepEmployee taskStepEmployee;
    private TaskStepEmployee oldTaskStepEmployee;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Has to be set before init's queued task runs, because that task reads the list to fill the
     * step box. For example, two flagged employees in different steps give their two ids joined by
     * one comma.
     */
    public void setTaskStepEmployeeList(List<TaskStepEmployee> taskStepEmployeeList) {
        this.taskStepEmployeeList = taskStepEmployeeList;
        StringBuilder sb = new StringBuilder();
        for (TaskStepEmployee taskStepEmployee : taskStepEmployeeList) {
            for (Employee e : taskStepEmployee.getEmployees()) {
                if (!e.isSafeToDelete()) {
                    // The separator is added only once the builder holds an id, so the string
                    // never starts with a comma.
                    if (!sb.toString().equals("")) {
                        sb.append(",");
                    }
                    sb.append(e.getId().toString());
                }
            }
        }
        notSafeToDeleteIds = sb.toString();
    }

    /**
     * Searches by step id; if no assignment matches, the previous assignment and its snapshot stay
     * selected.
     */
    private void updateData(Step step) {
        for (TaskStepEmployee taskStepEmployee : taskStepEmployeeList) {
            if (taskStepEmployee.getStep().getId().equals(step.getId())) {
                this.taskStepEmployee = taskStepEmployee;
                oldTaskStepEmployee = new TaskStepEmployee(taskStepEmployee);
                break;
            }
        }
        tblEmployees.getItems().clear();
        spCount.getValueFactory().setValue(this.taskStepEmployee.getEmployeesCount());
        for (Employee employee : this.taskStepEmployee.getEmployees()) {
            tblEmployees.getItems().add(employee);
        }
        tblEmployees.refresh();
        // The add button is hidden once the table holds exactly as many employees as the count
        // allows.
        if (tblEmployees.getItems().size() == spCount.getValue()) {
            bnAddEmployee.setVisible(false);
        } else {
            bnAddEmployee.setVisible(true);
        }
    }

    /**
     * Sets up the table from the employee_step metadata right away; filling the step box and
     * attaching the listeners are queued to the FX thread.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("employee_step");
        tblEmployees.init(metaData, this);
        tblEmployees.updateWidth(tblEmployees.getWidth());
        tblEmployees.setCursor(Cursor.DEFAULT);
        Platform.runLater(() -> {
            for (TaskStepEmployee taskStepEmployee : taskStepEmployeeList) {
                cbStep.getItems().add(taskStepEmployee.getStep());
            }
            cbStep.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                if (newValue != null) {
                    updateData(newValue);
                }
            });

            // With a single step it is selected at once, which fires the listener and loads that
            // step's data.
            if (cbStep.getItems().size() == 1) {
                cbStep.getSelectionModel().select(cbStep.getItems().get(0));
            }
            spCount.valueProperty().addListener((options, oldValue, newValue) -> {
                // A count below the number of listed employees is reverted to the old value. For
                // example, with three employees a count lowered to 2 snaps back to 3, and the
                // revert fires this listener again with a valid value.
                if (newValue < tblEmployees.getItems().size()) {
                    spCount.getValueFactory().setValue(oldValue);
                    return;
                }
                if (taskStepEmployee == null) {
                    // отключить видимость иконки, если еще не выбран шаг
                    bnAddEmployee.setVisible(false);
                }
                if (tblEmployees.getItems().size() < spCount.getValue()) {
                    bnAddEmployee.setVisible(true);
                } else {
                    bnAddEmployee.setVisible(false);
                }
            });
        });
    }

    public boolean canBeClosed() {
        if (taskStepEmployee == null) {
            return true;
        }
        // Applies the current control values to a copy and compares it with the snapshot taken
        // when the step was chosen or last saved.
        TaskStepEmployee tse = new TaskStepEmployee(taskStepEmployee);
        setTaskStepEmployeeValues(tse);
        if (tse.equals(oldTaskStepEmployee)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, tse.getStep().toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (alert.getResult().equals(ButtonType.YES))
            return true;
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // With no step selected there is nothing to save.
        if (taskStepEmployee == null) {
            return;
        }
        TaskStepEmployee tse = new TaskStepEmployee(taskStepEmployee);
        if (!doPresaveTaskStepEmployee(tse)) {
            return;
        }

        // Save stays disabled while the request is pending; both response handlers enable it
        // again.
        bnSave.setDisable(true);
        PostTaskStepEmployeeRequest req = new PostTaskStepEmployeeRequest(tse, this, REQ_TASK_STEP_EMPLOYEE_SAVE);
        req.makeRequest();
    }

    private void setTaskStepEmployeeValues(TaskStepEmployee tse) {
        // The count is taken only when the spinner is visible; otherwise the copy keeps its
        // previous count.
        if (spCount.isVisible()) {
            tse.setEmployeesCount(spCount.getValue());
        }
        tse.setEmployees(tblEmployees.getItems());

        /*
         * Если в списке шагов хотя бы с одним видом работ есть ссылка на сотрудника, то при отправке в БД
         * статусом "Безопасно для удаления" (safeToDelete) помечаются только те сотрудники, которых нет в этом списке
         */
        for (Employee e : tse.getEmployees()) {
            e.setSafeToDelete(notSafeToDeleteIds.indexOf(e.getId().toString()) < 0);
        }
    }

    /**
     * Only fills tse from the controls; there is no check here that could reject the save.
     */
    private boolean doPresaveTaskStepEmployee(TaskStepEmployee tse) {
        setTaskStepEmployeeValues(tse);
        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_TASK_STEP_EMPLOYEE_SAVE)) {
            // Refreshes the snapshot from the selected assignment and sets the OK result before
            // the close is queued to the FX thread.
            oldTaskStepEmployee = new TaskStepEmployee(taskStepEmployee);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                // Sends the message "task" through the session's update client endpoint before the
                // dialog closes.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                bnSave.setDisable(false);
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        bnSave.setDisable(false);
        // The error body is read as a ServerResponse to get its message key. The button has already
        // been enabled again by then.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void editObject(Employee employee) {

    }

    /**
     * Lets the user pick an employee; a cancelled dialog, or an employee already in the table by
     * id, changes nothing.
     */
    public void handleAddEmployee() {
        EmployeeChoiceDialog choiceDialog = new EmployeeChoiceDialog(stage);
        choiceDialog.showAndWait();
        if (!ButtonType.OK.equals(choiceDialog.getResult())) {
            return;
        }
        Employee employee = choiceDialog.getSelectedEmployee();
        boolean find = false;
        for (Employee e : tblEmployees.getItems()) {
            if (e.getId().equals(employee.getId())) {
                find = true;
                break;
            }
        }
        if (!find) {
            tblEmployees.getItems().add(employee);
            tblEmployees.refresh();
            // Hides the add button when the new employee fills the count.
            if (tblEmployees.getItems().size() == spCount.getValue()) {
                bnAddEmployee.setVisible(false);
            }
        }
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; an IO failure in either step is rethrown unchecked.
     */
    public void handleExportEmployee(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("EmployeesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


        if (file == null) {
            return;
        }

        ExcelExporter.exportToExcel(file, tblEmployees);
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the employee from the table only after a YES confirmation, and shows the add button
     * again if the table drops below the count. The removal reaches the assignment only through
     * the next handleSave, which reads the table items.
     */
    @Override
    public void removeObject(Employee employee) {
        AlertDialog dlg = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), employee.toString()),
                                          ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }
        tblEmployees.getItems().remove(employee);
        tblEmployees.refresh();
        if (tblEmployees.getItems().size() < spCount.getValue()) {
            bnAddEmployee.setVisible(true);
        }
    }
}
