/*
 * Drives a dialog that adds or edits an entity attached to a task and then links it to an
 * assignment of that task. init sends the lookups for the entity type list and the default type,
 * plus the next free code when adding, and counts them on a latch. Every reply except the re-read
 * of the saved entity then waits on the current latch for up to 15 seconds and fills the form, but
 * only once. Saving posts an edited copy, reads the saved entity back, then updates an open
 * assignment or builds one from the workflow steps, and closes with OK when that post is answered.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.PickList;
import com.ralderia.wms.common.model.PickListTare;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeDefaultRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetNextEntityCodeRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskEntityRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.PostTaskEntityRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class TaskEntityAddController implements EditController, NetworkCallback<Object> {
    /**
     * Request keys tag each request so responseDone and responseError can tell the replies apart;
     * they are compared with equals.
     */
    private final static String REQ_ENTITY_NEXT_CODE = "entity_next_code";
    private final String REQ_ENTITY_TYPE_LIST = "entity_type_list";
    private final String REQ_ENTITY_TYPE_DEFAULT = "entity_type_default";
    private final static String REQ_ASSIGNMENT_SAVE = "assignment_save";
    private final static String REQ_ASSIGNMENT_EMPLOYEE = "assignment_employee";
    private final String REQ_SAVE_TASK_ENTITY = "task_entity_save";
    private final String REQ_TASK_ENTITY = "task_entity";
    /**
     * entity stays null in add mode until the form is filled; oldEntity is a copy taken right
     * after filling, which canBeClosed compares against.
     */
    private TaskEntity entity;
    private TaskEntity oldEntity;
    private Task task;
    /**
     * Starts as the loaded entity's owner and changes only through the owner dialog;
     * setTaskEntityValues writes it into the entity being saved.
     */
    private Counterparty selectedOwner;
    /**
     * Counts outstanding replies: 3 for a new entity (code, type list, default type) or 2 for an
     * existing one, and the save chain swaps in a fresh latch of 1 before each follow-up request.
     */
    private CountDownLatch requestsToSent;
    /**
     * Keeps the form from being filled more than once, since several different replies reach the
     * filling block in responseDone.
     */
    private volatile boolean initialized = false;
    private AbstractEditDialog stage;
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public ComboBox<EntityType> cmbType;
    private EntityType entityTypeDefault;
    @FXML
    public TextField tfOwner;
    @FXML
    public Button bnOwnerChoice;
    @FXML
    public Button bnSave;
    private Employee currEmployee;
    /**
     * Range of workflow steps, stepFrom inclusive to stepFrom + stepCount exclusive, searched when
     * a new assignment has to be built after saving.
     */
    private int stepFrom;
    private int stepCount;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setTaskEntity(TaskEntity entity) {
        this.entity = entity;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setStepsParams(int stepFrom, int stepCount) {
        this.stepFrom = stepFrom;
        this.stepCount = stepCount;
    }

    /**
     * setTask and, for editing, setTaskEntity must be called first: a null entity selects add
     * mode, and task is read in the deferred permission check.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        this.currEmployee = Session.getInstance().getEmployee();
        GetEntityTypeListRequest etreq = new GetEntityTypeListRequest(this, REQ_ENTITY_TYPE_LIST);
        GetEntityTypeDefaultRequest entityTypeDefaultRequest = new GetEntityTypeDefaultRequest(this, REQ_ENTITY_TYPE_DEFAULT);

        // The latch is created before any request is sent, so an early reply never counts down a
        // missing latch.
        if (entity == null) {
            GetNextEntityCodeRequest nextEntityCodeRequest = new GetNextEntityCodeRequest(this, REQ_ENTITY_NEXT_CODE);
            requestsToSent = new CountDownLatch(3);
            nextEntityCodeRequest.makeRequest();
        } else {
            requestsToSent = new CountDownLatch(2);
        }
        etreq.makeRequest();
        entityTypeDefaultRequest.makeRequest();

        // Editing is allowed only with WRITE permission on the assignment model and while the
        // invoice status is neither FINISH nor FINISH_ERROR; it runs on the FX thread because it
        // changes controls.
        Platform.runLater(() -> {
            ModelMetaData metaData = ModelMetaDataCache.getInstance().get("assignment");
            setAllowEdition(currEmployee.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE) &&
                    !task.getInvoice().getStatus().equals("FINISH") && !task.getInvoice().getStatus().equals("FINISH_ERROR"));
        });
    }

    /**
     * Only an OK result changes anything; OK with no counterparty selected clears both the owner
     * and the text field.
     */
    public void handleOwnerChoice(ActionEvent actionEvent) {
        final CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage.getOwner());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            selectedOwner = dlg.getSelectedCounterparty();
            if (selectedOwner != null) {
                tfOwner.setText(selectedOwner.toString());
            } else {
                tfOwner.setText("");
            }
        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        if (!validateInput()) return;
        TaskEntity e = new TaskEntity(entity);
        setTaskEntityValues(e);
        bnSave.setDisable(true);
        PostTaskEntityRequest req = new PostTaskEntityRequest(e, this, REQ_SAVE_TASK_ENTITY);
        req.makeRequest();
    }

    /**
     * A code that is empty or only whitespace shows a translated error, puts the focus back on the
     * code field and blocks the save.
     */
    private boolean validateInput() {
        if (StringUtils.isBlank(tfCode.getText())) {
            final String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("entities.code"));
            final AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();

            tfCode.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Every call gives the entity a new random id; the code is trimmed, a null code becomes an
     * empty string, and the entity is marked as not temporary.
     */
    private void setTaskEntityValues(TaskEntity te) {
        final Entity e = te.getEntity();
        e.setId(UUID.randomUUID());
        if (tfCode.getText() != null) {
            e.setCode(tfCode.getText().trim());
        } else {
            e.setCode("");
        }
        e.setType(cmbType.getValue());
        e.setOwner(selectedOwner);
        e.setTemporary(false);
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Add mode always closes without asking. Otherwise the current form values are applied to a
     * copy and compared with the snapshot; a difference asks for confirmation naming the entity
     * code (empty if null), and only YES allows closing.
     */
    public boolean canBeClosed() {
        if (entity == null) return true;
        TaskEntity e = new TaskEntity(entity);
        setTaskEntityValues(e);
        if (e.equals(oldEntity)) return true;
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, entity.getEntity().getCode() != null ?
                entity.getEntity().getCode() : "");
        final AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_ENTITY_NEXT_CODE)) {
            String code = (String) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> tfCode.setText(code));
        }
        if (REQ_ENTITY_TYPE_LIST.equals(reqKey)) {
            List<EntityType> lst = (List) resultInstance;
            ObservableList<EntityType> rows = FXCollections.observableArrayList(lst);
            Platform.runLater(() -> cmbType.setItems(rows));
            requestsToSent.countDown();
        }
        if (REQ_ENTITY_TYPE_DEFAULT.equals(reqKey)) {
            entityTypeDefault = (EntityType) resultInstance;
            requestsToSent.countDown();
        }
        // Both kinds of assignment post run with a latch of 1, so their reply brings it to zero,
        // re-enables Save, sets OK, sends the task update message and closes the dialog.
        if (REQ_ASSIGNMENT_SAVE.equals(reqKey) || REQ_ASSIGNMENT_EMPLOYEE.equals(reqKey)) {
            requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    bnSave.setDisable(false);
                    stage.setResult(ButtonType.OK);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    stage.close();
                });
            }
        }
        // After the entity is saved it is read back by task id and entity id; the new latch of 1
        // is set on the FX thread just before that request goes out.
        if (REQ_SAVE_TASK_ENTITY.equals(reqKey)) {
            requestsToSent.countDown();
            Platform.runLater(() -> {
                GetTaskEntityRequest req = new GetTaskEntityRequest(
                        task.getId(), entity.getEntity().getId(), this, REQ_TASK_ENTITY);
                requestsToSent = new CountDownLatch(1);
                req.makeRequest();
            });
        }

        // The server copy replaces entity before an assignment is chosen; the early return below
        // skips the wait and form-filling block.
        if (REQ_TASK_ENTITY.equals(reqKey)) {
            requestsToSent.countDown();
            entity = (TaskEntity) resultInstance;
            Platform.runLater(() -> {
                Assignment assignment = null;
                boolean newAssignment = false;
                // For an income order, the first assignment with no finish entity gets the saved
                // entity as both start and finish, and it is later sent through the employee
                // request rather than posted as new.
                if (task.getInvoice().getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) { // reception
                    // find reception assignments
                    for (Assignment a : task.getAssignments()) {
                        if (a.getFinishEntity() == null) {
                            assignment = a;
                            assignment.setStartEntity(entity.getEntity());
                            assignment.setFinishEntity(entity.getEntity());
                            break;
                        }
                    }
                    // No open reception assignment: look for the first step in [stepFrom, stepFrom
                    // + stepCount) that asks for a product. If there is none, nothing is posted
                    // and the dialog closes with OK on the saved entity.
                    if (assignment == null) {
                        Step step = null;
                        // For example, stepFrom 2 and stepCount 3 check steps 2, 3 and 4, and the
                        // first that asks for a product wins.
                        for (int i = stepFrom; i < stepFrom + stepCount; i++) {
                            Step s = task.getWorkflow().getSteps().get(i);
                            if (s.isAskProduct()) {
                                step = s;
                                break;
                            }
                        }

                        if (step == null) {
                            stage.setResult(ButtonType.OK);
                            Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                            stage.close();
                            return;
                        }
                        newAssignment = true;

                        // A new reception assignment starts and finishes on the saved entity and
                        // its place, with an empty control list.
                        assignment = new Assignment();
                        assignment.setId(UUID.randomUUID());
                        assignment.setInvoice(task.getInvoice());
                        assignment.setOrder(task.getInvoice().getDocOrder());
                        assignment.setTask(task);
                        assignment.setStep(step);
                        assignment.setStartEntity(entity.getEntity());
                        assignment.setFinishEntity(entity.getEntity());
                        assignment.setType(AssignmentType.RECEPTION);

                        assignment.setStartPlace(entity.getPlace());
                        assignment.setFinishPlace(entity.getPlace());

                        ControlList controlList = new ControlList();
                        assignment.setControlList(controlList);
                    }
                } else { // assignments from steps
                    for (Assignment a : task.getAssignments()) { // take the first assignment without a finish entity
                        if (a.getFinishEntity() == null) {
                            assignment = a;
                            assignment.setFinishEntity(entity.getEntity());
                            break;
                        }
                    }
                    if (assignment == null) {
                        Step step = null;
                        // When the task has more assignments than stepFrom, the step of the last
                        // assignment is reused, but only if it is GATHERING, GATHERING_TARE or
                        // CONTROL. Otherwise the step at stepFrom is used. A null step ends here
                        // with nothing posted, as above.
                        if (task.getAssignments().size() > stepFrom) {
                            // For example, with stepFrom 1 and three assignments, the step of the
                            // third is reused only when its type is one of the three listed; any
                            // other type leaves step null.
                            Assignment a = task.getAssignments().get(task.getAssignments().size() - 1);
                            if (a.getType().equals(AssignmentType.GATHERING) ||
                            a.getType().equals(AssignmentType.GATHERING_TARE) ||
                                    a.getType().equals(AssignmentType.CONTROL)) {
                                step = a.getStep();
                            }
                        } else {
                            // With no more assignments than stepFrom, the workflow step at index
                            // stepFrom is used directly.
                            step = task.getWorkflow().getSteps().get(stepFrom);
                        }

                        if (step == null) {
                            stage.setResult(ButtonType.OK);
                            Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                            stage.close();
                            return;
                        }
                        newAssignment = true;

                        assignment = new Assignment();
                        assignment.setId(UUID.randomUUID());
                        assignment.setInvoice(task.getInvoice());
                        assignment.setOrder(task.getInvoice().getDocOrder());
                        assignment.setTask(task);
                        assignment.setStep(step);
                        assignment.setFinishEntity(entity.getEntity());

                        assignment.setFinishPlace(entity.getPlace());
                        // An order with no items but at least one tare gets a GATHERING_TARE
                        // assignment with an empty tare pick list; every other order, including
                        // one with neither, gets GATHERING with an empty pick list.
                        if (task.getInvoice().getDocOrder().getItems().size() == 0 && task.getInvoice().getDocOrder().getTare().size() > 0) {
                            assignment.setType(AssignmentType.GATHERING_TARE);
                            PickListTare pickList = new PickListTare();
                            assignment.setPickListTare(pickList);
                        } else {
                            assignment.setType(AssignmentType.GATHERING);
                            PickList pickList = new PickList();
                            assignment.setPickList(pickList);
                        }
                    }
                }

                // Applies to both a reused and a newly built assignment.
                assignment.setManualInput(true);

                // A new assignment is posted whole, while a reused one goes through the employee
                // request; both replies land in the assignment branch above.
                if (newAssignment) {
                    final PostAssignmentRequest assignmentRequest = new PostAssignmentRequest(assignment, this, REQ_ASSIGNMENT_SAVE);
                    requestsToSent = new CountDownLatch(1);
                    assignmentRequest.makeRequest();
                } else {
                    final PostAssignmentEmployeeRequest assignmentRequest = new PostAssignmentEmployeeRequest(assignment, this, REQ_ASSIGNMENT_EMPLOYEE);
                    requestsToSent = new CountDownLatch(1);
                    assignmentRequest.makeRequest();
                }
            });
            return;
        }
        // Blocks the calling thread until the latch reaches zero or 15 seconds pass; a timeout or
        // an interrupt still lets the form be filled with whatever replies arrived.
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            if (!initialized) {
                initialized = true;
                // Edit mode copies code, type and owner into the controls; the owner field is left
                // as it is when there is no owner.
                if (entity != null) {
                    Entity e = entity.getEntity();

                    tfCode.setText(e.getCode());
                    cmbType.getSelectionModel().select(e.getType());
                    if (e.getOwner() != null) {
                        tfOwner.setText(e.getOwner().toString());
                    }
                } else { // add new
                    // Add mode builds an empty entity on the task with the default type; the code
                    // field is filled separately by the next-code reply.
                    entity = new TaskEntity();
                    Entity e = new Entity();
                    entity.setEntity(e);
                    entity.setTask(task);
                    e.setType(entityTypeDefault);
                    cmbType.getSelectionModel().select(e.getType());
                }
                // Snapshot taken after filling, so canBeClosed sees a freshly opened dialog as
                // unchanged.
                oldEntity = new TaskEntity(entity);
                selectedOwner = entity.getEntity().getOwner();

            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        final ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {}
        }
        String msg;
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
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        final String finalMsg = msg;
        // Save is re-enabled after the alert so the user can correct the input and try again.
        Platform.runLater(() -> {
            final AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            bnSave.setDisable(false);
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        cmbType.setDisable(!allow);
        bnOwnerChoice.setVisible(allow);
        bnSave.setVisible(allow);
    }
}
