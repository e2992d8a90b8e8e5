/*
 * Backs the dialog for editing a single assignment. The caller sets the assignment and its
 * candidate entities, and init copies them into the form and takes a snapshot used to detect
 * changes. Saving validates the form, applies the field values to a copy and posts it. The network
 * callbacks then either close the dialog and send a "task" update message, or show a translated
 * error. Closing compares the form state with the snapshot and asks for confirmation when they
 * differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentEmployeeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class AssignmentEditController implements EditController, NetworkCallback<Object> {

    /**
     * Passed with the save request and matched in responseDone; a callback carrying any other key
     * is ignored there.
     */
    private final static String REQ_ASSIGNMENT_SAVE = "assignment_save";

    @FXML
    public TextField tfCode;

    @FXML
    public TextField tfStep;

    @FXML
    public TextField tfEntity;

    @FXML
    public ComboBox<Entity> cbEntity;

    @FXML
    public TextField tfEmployee;

    @FXML
    public DateTimePicker dtpStartDate;

    @FXML
    public DateTimePicker dtpFinishDate;

    @FXML
    public Button bnEmployee;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    /**
     * The assignment being edited; the form values are written back onto it only after a
     * successful save.
     */
    private Assignment assignment;
    /**
     * Snapshot compared against the form state in canBeClosed; it is refreshed after a save so a
     * later close does not prompt.
     */
    private Assignment oldAssignment;
    private List<TaskEntity> entityList = new ArrayList<>();
    /**
     * Currently chosen employee, taken from the assignment in init and replaced by
     * handleEmployeeChoice.
     */
    private Employee employee;
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    public void setEntityList(List<TaskEntity> entityList) {
        this.entityList = entityList;
    }

    /**
     * Reads both the assignment and the entity list, so setAssignment and setEntityList must be
     * called before this.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        if (assignment!=null) {
            tfCode.setText(String.valueOf(assignment.getCode()));
            tfStep.setText(assignment.getStep().toString());
            // A start or finish entity that is already set is shown read-only in the text field;
            // the combo is offered only when neither is set.
            if (assignment.getStartEntity()!=null) {
                cbEntity.setVisible(false);
                tfEntity.setVisible(true);
                tfEntity.setText(assignment.getStartEntity().toString());
            } else if (assignment.getFinishEntity()!=null) {
                cbEntity.setVisible(false);
                tfEntity.setVisible(true);
                tfEntity.setText(assignment.getFinishEntity().toString());
            } else {
                cbEntity.setVisible(true);
                tfEntity.setVisible(false);
                if (entityList!=null) {
                    for (TaskEntity e : entityList)
                        cbEntity.getItems().add(e.getEntity());
                    // With exactly one candidate it is preselected and stored the same way a combo
                    // choice is, so the user need not pick it.
                    if (entityList.size()==1) {
                        cbEntity.getSelectionModel().select(entityList.get(0).getEntity());
                        // Gathering assignments take only a finish entity; every other type uses
                        // the same entity as both start and finish.
                        if (assignment.getType()== AssignmentType.GATHERING) {
                            assignment.setFinishEntity(entityList.get(0).getEntity());
                        } else {
                            assignment.setStartEntity(entityList.get(0).getEntity());
                            assignment.setFinishEntity(entityList.get(0).getEntity());
                        }
                    }
                }
            }
            employee = assignment.getEmployee();
            if (employee!=null) {
                tfEmployee.setText(employee.getFullName());
            }
            dtpStartDate.setDateTimeValue(assignment.getStartDate());
            dtpFinishDate.setDateTimeValue(assignment.getFinishDate());
        }
        // Taken after the possible preselection above, so an entity stored automatically does not
        // count as an unsaved change when canBeClosed reapplies the combo value.
        oldAssignment = new Assignment(assignment);
        // The permission check runs in a later JavaFX pulse, so until then the controls keep the
        // state given by the FXML.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("assignment", EmployeePermissions.Permission.WRITE) && assignment.isSafeToEdit());
        });
    }


    /**
     * Applies the current form values to a copy of the assignment and compares it with the
     * snapshot. If they are equal there is nothing to lose; otherwise the user's Yes or No
     * decides.
     */
    public boolean canBeClosed() {
        Assignment a = new Assignment(assignment);
        setAssignmentValues(a);
        if (a.equals(oldAssignment)) return true;
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, Translation.translate("assignment.this"));
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES))
            return true;
        else
            return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Works on a copy, so the edited assignment is left unchanged if validation fails or the
        // request returns an error.
        Assignment a = new Assignment(assignment);
        if (!doPresaveAssignment(a))
            return;
        // The outcome arrives through responseDone or responseError under REQ_ASSIGNMENT_SAVE.
        PostAssignmentEmployeeRequest req = new PostAssignmentEmployeeRequest(a, this, REQ_ASSIGNMENT_SAVE);
        req.makeRequest();
    }

    /**
     * Writes the employee and both dates, either of which may be null. The entity is taken from
     * the combo only while the combo is visible; a fixed entity shown in the text field is left as
     * it is.
     */
    private void setAssignmentValues(Assignment a) {
        a.setEmployee(employee);
        if (cbEntity.isVisible()) {
            if (a.getType()== AssignmentType.GATHERING) {
                a.setFinishEntity(cbEntity.getValue());
            } else {
                a.setStartEntity(cbEntity.getValue());
                a.setFinishEntity(cbEntity.getValue());
            }
        }
        a.setStartDate(dtpStartDate.getDateTimeValue());
        a.setFinishDate(dtpFinishDate.getDateTimeValue());
    }

    /**
     * The checks run in this order: employee chosen, start date present when a finish date is,
     * start not after finish, and an entity for types other than inventory. The first failure
     * shows an error, moves focus where applicable and returns false without changing a. For
     * example, a finish date with no start date reports the missing start date.
     */
    private boolean doPresaveAssignment(Assignment a) {
        if (employee == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("assignment.employee"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        if (dtpFinishDate.getDateTimeValue() != null && dtpStartDate.getDateTimeValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("assignment.startdate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dtpStartDate.requestFocus();
            return false;
        }
        if (dtpStartDate.getDateTimeValue() != null && dtpFinishDate.getDateTimeValue() != null && dtpStartDate.getDateTimeValue().isAfter(dtpFinishDate.getDateTimeValue())) {
            String msg = Translation.translate("error.starttimeafterfinishtime");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dtpFinishDate.requestFocus();
            return false;
        }
        // An entity counts as present if the combo has a value or the read-only text field is
        // non-empty.
        if (!assignment.getType().equals(AssignmentType.INVENTORY) && cbEntity.getValue() == null && (tfEntity.getText() == null || tfEntity.getText().equals(""))) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("assignment.entity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbEntity.requestFocus();
            return false;
        }
        setAssignmentValues(a);
        // Marks the assignment as manually entered before it is sent.
        a.setManualInput(true);
        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // CANCEL tells the caller the dialog closed without saving; a successful save sets OK
            // instead.
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_ASSIGNMENT_SAVE.equals(reqKey)) {
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                setAssignmentValues(assignment);
                assignment.setManualInput(true);
                // Refreshed here so canBeClosed sees nothing unsaved if it is called during the
                // close.
                oldAssignment = new Assignment(assignment);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null)
                resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException e) {
            // not a server response body, fall back to the raw error message
            resp = null;
        }
        String msg;
        if (resp!=null) {
            if (resp.getData()!=null) {
                try {
                    // With data present, the translated text is used as a format string for the
                    // data; if formatting throws, the plain translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            // With no parsable body, the localized message is preferred, then the raw message,
            // then a generic unknown-server-error text.
            if (error.getLocalizedMessage()==null && error.getMessage()==null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage()!=null ? error.getLocalizedMessage() : error.getMessage();
        }
        // The lambda below needs an effectively final copy of msg.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void handleEmployeeChoice() {
        EmployeeChoiceDialog choiceDialog = new EmployeeChoiceDialog(stage);
        choiceDialog.showAndWait();
        // Only an OK result replaces the employee; cancelling the chooser keeps the previous one.
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            employee = choiceDialog.getSelectedEmployee();
            tfEmployee.setText(employee.getFullName());
        }
    }

    @Override
    public void setAllowEdition(boolean allow) {
        cbEntity.setDisable(!allow);
        dtpStartDate.setDisable(!allow);
        dtpFinishDate.setDisable(!allow);
        bnEmployee.setVisible(allow);
        bnSave.setVisible(allow);
    }
}
