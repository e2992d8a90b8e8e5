/*
 * Runs a JavaFX dialog that edits one employee's work record on a task. The caller sets the step
 * list and the record first, then calls init, which sets the count label from the document type
 * and queues afterShow to fill the controls. handleSave checks the form, copies the control values
 * into a copy of the record and posts it. The network callbacks responseDone and responseError
 * then close the dialog or show an error. canBeClosed compares the form with a snapshot taken when
 * the record was set and asks for confirmation when they differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostTaskEmployeeWorkRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;

import java.util.LinkedHashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class TaskEmployeeWorkEditController implements EditController, NetworkCallback<Object> {
    @FXML
    public ComboBox<Step> cbStep;
    @FXML
    public TextField tfEmployee;
    @FXML
    public Label lCount;
    @FXML
    public IntegerSpinner spCount;
    @FXML
    public DateTimePicker dtpStartDate;
    @FXML
    public DateTimePicker dtpFinishDate;
    @FXML
    public Button bnEmployee;
    @FXML
    public Button bnSave;

    /**
     * responseDone acts only on this key, so a response with any other key leaves the dialog open.
     */
    private static final String REQ_TASK_EMPLOYEE_WORK_SAVE = "task_employee_work_save";
    private AbstractEditDialog stage;
    private TaskEmployeeWork taskEmployeeWork;
    /**
     * Snapshot copied in setTaskEmployeeWork and again after a successful save. canBeClosed
     * compares the form against it.
     */
    private TaskEmployeeWork oldTaskEmployeeWork;
    private List<Step> stepList;
    /**
     * Null until handleEmployeeChoice returns OK, so a save without a chosen employee fails
     * validation.
     */
    private Employee employee;
    @Override
    public Stage getStage() {
        return stage;
    }

    public void setStepList(List<Step> stepList) {
        this.stepList = stepList;
    }

    /**
     * Must run before init, because init reads the record's document type and afterShow reads its
     * finish date.
     */
    public void setTaskEmployeeWork(TaskEmployeeWork taskEmployeeWork){
        this.taskEmployeeWork = taskEmployeeWork;
        oldTaskEmployeeWork = new TaskEmployeeWork(this.taskEmployeeWork);
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        // None of the links in this getter chain is null-checked. Type id "12" picks the
        // places-count label and any other id picks the entities-count label.
        if (taskEmployeeWork.getTask().getInvoice().getDocOrder().getType().getId().equals("12")){
            lCount.setText(Translation.translate("taskemployeework.placescount"));
        } else {
            lCount.setText(Translation.translate("taskemployeework.entitiescount"));
        }
        // The controls are filled after init returns, on a later pass of the FX application
        // thread.
        Platform.runLater(this::afterShow);
    }

    private void afterShow(){
        for (int i = 0; i < stepList.size(); i++) {
            cbStep.getItems().add(stepList.get(i));
        }
        // A single step is preselected. With several steps the user must pick one, or validation
        // rejects the save.
        if (stepList.size()==1){
            cbStep.getSelectionModel().select(stepList.get(0));
        }
        // Only the finish date comes from the record. Step, employee and start date start unset,
        // so the user has to fill them.
        dtpFinishDate.setDateTimeValue(taskEmployeeWork.getFinishDate());
        Employee emp =  Session.getInstance().getEmployee();
        // Without write permission on "assignment", the inputs are disabled and the employee and
        // save buttons are hidden.
        setAllowEdition(emp.havePermission("assignment",
                EmployeePermissions.Permission.WRITE));
    }

    /**
     * Builds a copy with the current control values and compares it with the snapshot using
     * equals. Unchanged forms close without asking.
     */
    public boolean canBeClosed(){
        TaskEmployeeWork work = new TaskEmployeeWork(taskEmployeeWork);
        setTaskEmployeeWorkValues(work);
        if (work.equals(oldTaskEmployeeWork)){
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        // When no employee is chosen, an empty string fills the message's format slot.
        String msg = String.format(fmt,(employee!=null && employee.getFullName()!=null)?employee.getFullName():"");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation and the post use a copy, so a rejected form leaves taskEmployeeWork
        // unchanged.
        TaskEmployeeWork work = new TaskEmployeeWork(taskEmployeeWork);
        if (doPresaveTaskEmployeeWork(work)) {
            // Save stays disabled until a response arrives. Both responseDone and responseError
            // enable it again, which blocks a second post of the same record.
            bnSave.setDisable(true);
            PostTaskEmployeeWorkRequest req = new PostTaskEmployeeWorkRequest(work, this, REQ_TASK_EMPLOYEE_WORK_SAVE);
            req.makeRequest();
        }
    }

    /**
     * Shared by canBeClosed and doPresaveTaskEmployeeWork, so the unsaved-change check and the
     * save read the same five fields.
     */
    private void setTaskEmployeeWorkValues(TaskEmployeeWork work){
        work.setStep(cbStep.getValue());
        work.setEmployee(employee);
        work.setCount(spCount.getValue());
        work.setStartDate(dtpStartDate.getDateTimeValue());
        work.setFinishDate(dtpFinishDate.getDateTimeValue());
    }

    /**
     * Checks run in this order: step, employee, count, date order. The first failure shows an
     * error, moves focus where a control applies and returns false, and the record is not changed.
     * The values are copied in only when every check passes.
     */
    private boolean doPresaveTaskEmployeeWork(TaskEmployeeWork work){
        if (cbStep.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("taskemployeework.step"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStep.requestFocus();
            return false;
        }
        if (employee == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("taskemployeework.employee"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        // Only null and zero are rejected here. For example, a count of 0 shows the not-empty
        // error with the count label's current text.
        if (spCount.getValue() == null || spCount.getValue()==0) {
            String msg = String.format(Translation.translate("error.notempty"), lCount.getText());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spCount.requestFocus();
            return false;
        }
        // The dates are optional, and the order check runs only when both are set. isAfter is
        // strict, so equal start and finish times pass.
        if (dtpStartDate.getDateTimeValue()!=null && dtpFinishDate.getDateTimeValue()!=null &&
                dtpStartDate.getDateTimeValue().isAfter(dtpFinishDate.getDateTimeValue())) {
            String msg =  Translation.translate("error.starttimeafterfinishtime");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dtpFinishDate.requestFocus();
            return false;
        }
        setTaskEmployeeWorkValues(work);
        return true;
    }

    @Override
    public void handleClose() {
        // CANCEL marks a close without saving, while a successful save sets OK.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_TASK_EMPLOYEE_WORK_SAVE)) {
            // The snapshot is renewed so a later canBeClosed call does not report the saved record
            // as unsaved.
            oldTaskEmployeeWork = new TaskEmployeeWork(taskEmployeeWork);
            stage.setResult(ButtonType.OK);
            // Sends "task" through the session's update endpoint, enables save again and closes
            // the dialog, all queued on the FX application thread.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                bnSave.setDisable(false);
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        bnSave.setDisable(false);
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // The exception message is first read as a JSON server response. If the message is
        // "Connection refused", parsing fails and resp stays null.
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
            // not a server response, fall back to the exception message
            resp = null;
        }
        String msg;
        if (resp != null){
            if (resp.getData() != null) {
                try {
                    // The translated message key acts as a format pattern and the response data
                    // fills it. If formatting throws, the plain translation is used instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()),resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The fallback order is localized message, then raw message, then a generic
            // unknown-server-error translation.
            if (error.getLocalizedMessage() != null || error.getMessage() != null) {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }
        String finalMsg = msg;
        // The alert is queued on the FX application thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The choice dialog blocks until closed. Only an OK result replaces the employee and the text
     * field, and any other result keeps the previous choice.
     */
    public void handleEmployeeChoice() {
        EmployeeChoiceDialog choiceDialog = new EmployeeChoiceDialog(stage);
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            employee = choiceDialog.getSelectedEmployee();
            tfEmployee.setText(employee.getFullName());
        }
    }

    @Override
    public void setAllowEdition(boolean allow){
        cbStep.setDisable(!allow);
        spCount.setDisable(!allow);
        dtpStartDate.setDisable(!allow);
        dtpFinishDate.setDisable(!allow);
        bnEmployee.setVisible(allow);
        bnSave.setVisible(allow);
    }
}
