/*
 * Runs a JavaFX dialog for editing one task entity of an incoming invoice: the entity's place, its
 * weights, its control list items and its tares. The caller sets the entity, task, assignment and
 * lists and then calls init, which works out permissions, sets up both tables and starts
 * asynchronous loads of the control list and the place list. Every reply comes back through
 * responseDone or responseError, tagged with a request key. The shared latch requestsToSent counts
 * the replies still pending in the current phase. When the load phase ends, snapshots of the
 * entity and assignment are taken, and canBeClosed compares against them to detect unsaved edits.
 * Saving runs in two stages: the entity is posted first, and only after its reply is the
 * assignment posted and the dialog closed.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskEntityTare;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetControlListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaListRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.PostControlListRequest;
import com.ralderia.wms.wmsclient.net.request.PostTaskEntityRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ControlListItemEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityTareEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * One object acts as the dialog controller, as the callback for every network request and as the
 * row controller for both tables, so incoming calls are routed by request key or by the runtime
 * type of the row object.
 */
public class TaskEntityEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Request keys are handed to each request and come back in responseDone and responseError to
     * identify which reply arrived.
     */
    private static final String REQ_CONTROLLIST = "controllist";

    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";

    private static final String REQ_ASSIGNMENT_SAVE = "assignment_save";

    /**
     * An entity save is always followed by an assignment save under REQ_ASSIGNMENT_SAVE, and only
     * the second reply closes the dialog.
     */
    private static final String REQ_SAVE_TASK_ENTITY = "task_entity_save";

    /**
     * The live entity edited by the tare dialogs; handleSave replaces it with the validated copy.
     */
    private TaskEntity entity;
    /**
     * Baseline for change detection, taken once loading finishes and again after each entity save;
     * it stays null until then.
     */
    private TaskEntity oldEntity;
    private Task task;
    private List<TaskOrderItem> taskOrderItemList;
    private List<TaskTare> taskTareList;
    /**
     * The control list items edited in this dialog live in this assignment's control list,
     * separate from the table's own row list.
     */
    private Assignment assignment;
    /**
     * Baseline for the assignment, set in init when there is no stored control list, after
     * loading, and after the assignment save.
     */
    private Assignment oldAssignment;

    /**
     * Counts the replies still awaited in the current phase: 2 or 1 while loading, then 1 for each
     * save stage. A new latch replaces it for every phase. It is never awaited, only polled with
     * getCount in responseDone.
     */
    private CountDownLatch requestsToSent;
    /**
     * Ensures the baselines are captured only once, on the first time every load reply has
     * arrived.
     */
    private volatile boolean initialized = false;

    private AbstractEditDialog stage;

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public Label lPlace;
    @FXML
    public Label lArea;
    @FXML
    public TextField tfArea;
    @FXML
    public ComboBox<ClientStoragePlace> cbPlace;
    @FXML
    public ModelTable<ControlListItem> tblControlListItems;
    @FXML
    public ModelTable<TaskEntityTare> tblTare;

    @FXML
    public Button bnAddControlListItem;
    @FXML
    public Button bnExportControlListItem;

    @FXML
    private TextField tfProductArticleNumber;
    @FXML
    private TextField tfProductName;

    @FXML
    public Button bnAddTare;
    @FXML
    public Button bnExportTare;

    @FXML
    public Button bnSave;

    @FXML
    public DoubleSpinner spEntityWeight;
    @FXML
    public DoubleSpinner spTareWeight;

    private Employee currEmployee;
    /**
     * Computed in init from the WRITE permission and the invoice status; the negated value is
     * passed to the edit dialogs as their read-only flag.
     */
    private boolean permissionControlListItemToAdd;
    private boolean permissionTareToAdd;

    /**
     * Forces read-only mode even when the user has permission, so it must be set before init.
     */
    private boolean disabled;


    @Override
    public Stage getStage() {
        return this.stage;
    }

    /**
     * The setters must all run before init, which dereferences the entity, the task and its
     * invoice, and the assignment without null checks.
     */
    public void setTaskEntity(TaskEntity entity) {
        this.entity = entity;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setTaskOrderItemList(List<TaskOrderItem> taskOrderItemList) {
        this.taskOrderItemList = taskOrderItemList;
    }

    public void setTaskTareList(List<TaskTare> taskTareList) {
        this.taskTareList = taskTareList;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    /**
     * Expects the FXML fields to be injected and every setter to have been called. Steps that
     * touch widgets after the requests have started are deferred with Platform.runLater.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setText(entity.getEntity().getCode());
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("controllistitem_income");

        lPlace.setText(Translation.translate("taskentity.place.income"));
        lArea.setText(Translation.translate("taskentity.area.income"));
        tfArea.setText(task.getInvoice().getStorageArea().toString());

        this.currEmployee = Session.getInstance().getEmployee();

        // Adding items requires WRITE on the control list item model and an invoice status other
        // than FINISH or FINISH_ERROR; the disabled flag is applied separately below.
        permissionControlListItemToAdd = false;
        if (currEmployee.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE) &&
                !task.getInvoice().getStatus().equals("FINISH") &&
                !task.getInvoice().getStatus().equals("FINISH_ERROR"))
        {
            permissionControlListItemToAdd = true;
        }

        // The two-argument init gives the table add and delete headers, while the three-argument
        // form with true makes it read-only.
        if (permissionControlListItemToAdd && !disabled) {
            tblControlListItems.init(metaData, this);
        } else {
            bnAddControlListItem.setVisible(false);
            tblControlListItems.init(metaData, this, true);
        }

        // With no saved control list there is nothing to fetch, so only the place list is
        // requested with a latch of 1. The assignment baseline is taken here because no control
        // list reply will arrive to trigger it.
        if (assignment.getControlList() == null || assignment.getControlList().getId() == null) {
            tblControlListItems.updateWidth(tblControlListItems.getWidth());
            tblControlListItems.setCursor(Cursor.DEFAULT);
            oldAssignment = new Assignment(assignment);

            GetStoragePlaceAreaListRequest placeAreaListRequest = new GetStoragePlaceAreaListRequest(
                    this.task.getInvoice().getStorageArea().getId(), this, REQ_STORAGE_PLACE_AREA_LIST);

            requestsToSent = new CountDownLatch(1);
            placeAreaListRequest.makeRequest();
        } else {
            GetControlListRequest req = new GetControlListRequest(assignment.getControlList().getId(), this, REQ_CONTROLLIST);

            GetStoragePlaceAreaListRequest placeAreaListRequest = new GetStoragePlaceAreaListRequest(
                    this.task.getInvoice().getStorageArea().getId(), this, REQ_STORAGE_PLACE_AREA_LIST);

            // Both replies must arrive before responseDone captures the baselines.
            requestsToSent = new CountDownLatch(2);

            req.makeRequest();
            placeAreaListRequest.makeRequest();
        }

        metaData = ModelMetaDataCache.getInstance().get("taskentitytare");

        permissionTareToAdd = false;
        if (currEmployee.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE) &&
                !task.getInvoice().getStatus().equals("FINISH") &&
                !task.getInvoice().getStatus().equals("FINISH_ERROR"))
        {
            permissionTareToAdd = true;
        }

        if (permissionTareToAdd && !disabled) {
            tblTare.init(metaData, this); // add delete headers
        } else {
            bnAddTare.setVisible(false);
            tblTare.init(metaData, this, true); // only read
        }

        // The lambda below needs an effectively final variable, and metaData has been reassigned,
        // so it is read again and copied here.
        ModelMetaData finalMetaData;
        metaData = ModelMetaDataCache.getInstance().get("controllistitem_income");
        finalMetaData = metaData;
        Platform.runLater(() -> {
            // A null weight leaves the spinner at its default value instead of writing null into
            // it.
            if (entity.getEntityWeight() != null) {
                spEntityWeight.getValueFactory().setValue(entity.getEntityWeight());
            }
            if (entity.getTareWeight() != null) {
                spTareWeight.getValueFactory().setValue(entity.getTareWeight());
            }
            ObservableList<TaskEntityTare> tarerows = FXCollections.observableArrayList(entity.getTares());

            tblTare.setItems(tarerows);
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);

            // The Save button is shown under the same rule as adding control list items, which
            // ties it to the control list permission and not to the tare permission.
            setAllowEdition(currEmployee.havePermission(finalMetaData.getModelName(), EmployeePermissions.Permission.WRITE) &&
                    !task.getInvoice().getStatus().equals("FINISH") &&
                    !task.getInvoice().getStatus().equals("FINISH_ERROR") &&
                    !disabled
                    );
        });
    }

    /**
     * Copies the widget state into te and a. A spinner value of 0 counts as "not entered": a
     * stored non-zero weight becomes null, while a stored 0 or null is left as it is. For example,
     * a stored 5.0 with the spinner at 0 becomes null, but a stored 0.0 stays 0.0.
     */
    private void setTaskEntityValues(TaskEntity te, Assignment a) {
        if (spEntityWeight.getValue() != 0) {
            te.setEntityWeight(spEntityWeight.getValue());
        } else {
            if (te.getEntityWeight() != null && te.getEntityWeight() != 0) {
                te.setEntityWeight(null);
            }
        }
        if (spTareWeight.getValue() != 0) {
            te.setTareWeight(spTareWeight.getValue());
        } else {
            if (te.getTareWeight() != null && te.getTareWeight() != 0) {
                te.setTareWeight(null);
            }
        }
        if (cbPlace.getValue() != null) {
            // One StoragePlace built from the combo choice is shared by the entity, the start and
            // finish place of the assignment, and every item in its control list.
            StoragePlace place = new StoragePlace(cbPlace.getValue());
            te.setPlace(place);
            a.setStartPlace(place);
            a.setFinishPlace(place);
            if (a.getControlList() != null) {
                if (a.getControlList().getItems() != null) {
                    for (ControlListItem item: a.getControlList().getItems()) {
                        item.setPlace(place);
                    }
                }
            }
        } else {
            // Clearing the choice clears only the entity place; the assignment and its items keep
            // their previous places.
            te.setPlace(null);
        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Works on copies, so a failed validation leaves the assignment and the entity untouched.
        // Both are replaced only after validation passes.
        Assignment a = new Assignment(assignment);
        TaskEntity te = new TaskEntity(this.entity);
        if (!doPresaveEntity(te, a)) {
            return;
        }
        assignment = a;
        this.entity = te;
        // Save stays disabled while the requests are in flight; only responseError enables it
        // again.
        bnSave.setDisable(true);
        PostTaskEntityRequest entityRequest = new PostTaskEntityRequest(te, this, REQ_SAVE_TASK_ENTITY);
        // The assignment request is not started here; the entity reply in responseDone sends it.
        requestsToSent = new CountDownLatch(1);
        entityRequest.makeRequest();
    }

    @Override
    public void handleClose() {
        // Unsaved edits lead to a confirmation prompt first; closing this way always reports
        // CANCEL.
        if (canBeClosed()) {
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    /**
     * Validates before anything is changed. The place is the only required field, and its label
     * text is inserted into the translated "not empty" template.
     */
    private boolean doPresaveEntity(TaskEntity te, Assignment a) {
        if (cbPlace.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), lPlace.getText());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbPlace.requestFocus();
            return false;
        }
        setTaskEntityValues(te, a);
        return true;
    }

    /**
     * Builds what a save would produce from the current widgets and compares it with the
     * baselines, so unsaved edits include spinner and place changes. Before the baselines exist
     * they are null, and by the equals contract the comparison then counts as changed.
     */
    public boolean canBeClosed() {
        Assignment a = new Assignment(assignment);
        TaskEntity te = new TaskEntity(this.entity);
        setTaskEntityValues(te, a);
        if (!a.equals(oldAssignment) || !te.equals(oldEntity)) {
            String fmt, msg;
            fmt = Translation.translate("confirm.closeunsaved");
            msg = String.format(fmt, entity.getEntity().getCode() != null ? entity.getEntity().getCode() : "");
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            // Only an explicit YES allows the close; NO or any other result keeps the dialog open.
            if (alert.getResult().equals(ButtonType.YES)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers rows from 1 in list order. For example, three items get 1, 2 and 3. It is re-run
     * after every add or remove, so the numbers stay contiguous.
     */
    private void setControlItemRowNum(List<ControlListItem> list) {
        for (int i = 0; i < list.size(); ++i) {
            list.get(i).setItemRowNum(i + 1);
        }
    }


    /**
     * Handles load, filter and save replies by key. Every widget change is posted through
     * Platform.runLater, while the latch is counted down directly.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        ObservableList<ControlListItem> itemsrows;

        if (reqKey.equals(REQ_CONTROLLIST)) {
            ControlList controlList = (ControlList) resultInstance;

            // control list items adding as common request
            if (controlList != null && controlList.getItems() != null)
                itemsrows = FXCollections.observableArrayList(controlList.getItems());
            else
                itemsrows = FXCollections.observableArrayList();

            // This reply also comes back from getList filtering. By then the load latch is already
            // at zero, and countDown has no effect on a latch at zero.
            requestsToSent.countDown();

            Platform.runLater(() -> {
                tblControlListItems.getItems().clear();
                setControlItemRowNum(itemsrows);
                tblControlListItems.setItems(itemsrows);
                tblControlListItems.updateWidth(tblControlListItems.getWidth());
                tblControlListItems.setCursor(Cursor.DEFAULT);
            });
        }

        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) { // resultInstance is a list of ClientStoragePlace
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            Platform.runLater(() -> {
                cbPlace.getItems().clear();
                for (int i = 0; i < storagePlaceList.size(); ++i) {
                    cbPlace.getItems().add(storagePlaceList.get(i));
                    // Matching is by id, because the entity's place and the listed places are
                    // different objects.
                    if (entity.getPlace() != null) {
                        if (storagePlaceList.get(i).getId().equals(entity.getPlace().getId())) {
                            cbPlace.getSelectionModel().select(storagePlaceList.get(i));
                        }
                    }
                }
                // With exactly one place available and the dialog editable, that place is selected
                // automatically.
                if (storagePlaceList.size() == 1 && !disabled) {
                    cbPlace.getSelectionModel().select(storagePlaceList.get(0));
                }
                cbPlace.setDisable(disabled);
            });
            requestsToSent.countDown();
        }

        if (REQ_ASSIGNMENT_SAVE.equals(reqKey)) {
            // Updating the baseline first means a later close check finds no unsaved change.
            oldAssignment = new Assignment(assignment);
            requestsToSent.countDown();
            // When the save phase has no replies left, the "task" update message is sent, then the
            // dialog closes with OK.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    this.stage.setResult(ButtonType.OK);
                    this.stage.close();
                });
            }
        }

        if (REQ_SAVE_TASK_ENTITY.equals(reqKey)) {
            // The entity is now stored, so it becomes the new baseline before the assignment is
            // sent.
            oldEntity = new TaskEntity(entity);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                bnSave.setDisable(true);
                // A copy marked as manual input is linked to the task, its invoice and the
                // invoice's order. The live assignment keeps none of these settings.
                Assignment a = new Assignment(assignment);
                a.setManualInput(true);
                a.setTask(task);
                a.setOrder(task.getInvoice().getDocOrder());
                a.setInvoice(task.getInvoice());
                PostAssignmentRequest assignmentRequest = new PostAssignmentRequest(a, this, REQ_ASSIGNMENT_SAVE);
                // Replaced before the request is sent so that the assignment reply counts down
                // this new latch.
                requestsToSent = new CountDownLatch(1);
                assignmentRequest.makeRequest();
            });
            // Returning stops the entity reply from reaching the load-phase baseline code below.
            return;
        }

        // During loading with a control list, the first reply leaves the latch at 1 and stops
        // here; the second brings it to 0 and continues.
        if (requestsToSent.getCount() != 0) return;

        Platform.runLater(() -> {
            if (!initialized) {
                initialized = true;
                oldEntity = new TaskEntity(entity);
                oldAssignment = new Assignment(assignment);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The exception message may carry a JSON ServerResponse body. If it does not parse, resp
        // stays null and the raw exception text is used.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException ignore){}
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated template is formatted with the response data. If formatting
                    // throws, the unformatted translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ignore) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            // Save is enabled again so the user can retry. The same handling applies whatever the
            // request key, and a load error does not count down the latch.
            bnSave.setDisable(false);
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        // Editing rights only toggle the Save button; the tables take their mode from init.
        bnSave.setVisible(allow);
    }

    public void handleAddControlListItem(ActionEvent actionEvent) {
        // A null item tells the dialog to create a new control list item.
        editControlListItem(null);
    }

    /**
     * Writes the visible table to a temporary .xlsx file and opens it with the system's default
     * application. I/O failures are rethrown unchecked.
     */
    public void handleExportControlListItem(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ControlListItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblControlListItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleControlListItemsTableClick(MouseEvent ev) {
        // A single click only changes the selection; a double click on a row that is not the
        // header opens the editor.
        if (ev.getClickCount() == 1) // change selection
            return;

        if (tblControlListItems.checkMouseEventOnHeader(ev)) return;

        ControlListItem item = tblControlListItems.getSelectionModel().getSelectedItem();
        if (item == null) return;

        editControlListItem(item);
    }

    /**
     * After OK, an edited item replaces the entry with the same id in the assignment's list. A new
     * item is appended to both that list and the table rows, since they are separate lists. The
     * rows are then renumbered and the weights recalculated, whatever the dialog result.
     */
    public void editControlListItem(ControlListItem item) {
        ControlListItemEditDialog dlg = new ControlListItemEditDialog(this.stage, item, assignment, task,
                taskOrderItemList, !permissionControlListItemToAdd);

        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < assignment.getControlList().getItems().size(); ++i) {
                    if (assignment.getControlList().getItems().get(i).getId().equals(dlg.getItem().getId())) {
                        assignment.getControlList().getItems().set(i, dlg.getItem());
                        break;
                    }
                }
            } else {
                assignment.getControlList().getItems().add(dlg.getItem());
                // control list items adding as common request
                tblControlListItems.getItems().add(dlg.getItem());
            }
            tblControlListItems.refresh();
        }
        setControlItemRowNum(tblControlListItems.getItems());
        tblControlListItems.setCursor(Cursor.DEFAULT);
        tblControlListItems.refresh();
        calcTareAndEntityWeight();
    }

    public void removeControlListItem(ControlListItem item) {

        // The confirmation text names the product. Anything other than YES leaves both lists
        // unchanged.
        AlertDialog dlg = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, String.format(
                Translation.translate("confirm.delete"), item.getProductName()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) return;

        // Only the first entry with a matching id is removed from the assignment list, and the
        // same object is removed from the table rows.
        for (int i = 0; i < assignment.getControlList().getItems().size(); ++i) {
            if (assignment.getControlList().getItems().get(i).getId().equals(item.getId())) {
                assignment.getControlList().getItems().remove(i);
                tblControlListItems.getItems().remove(item);
                break;
            }
        }
        setControlItemRowNum(tblControlListItems.getItems());
        tblControlListItems.setCursor(Cursor.DEFAULT);
        tblControlListItems.refresh();
        calcTareAndEntityWeight();
    }

    /**
     * Recalculates both weights from scratch and overwrites whatever the spinners held. Tare
     * weight is the sum of the non-null tare weights; entity weight is the item weight plus the
     * tare weight. For example, tares of 1.5 and 0.5 give 2.0; an item weighing 10 plus 4 pieces
     * at 0.25 each adds 11, so the entity weight is 13.0.
     */
    private void calcTareAndEntityWeight() {
        double tareWeight = 0D;
        for (TaskEntityTare tare : entity.getTares()) {
            if (tare.getWeight() != null) {
                tareWeight += tare.getWeight();
            }
        }
        spTareWeight.getValueFactory().setValue(tareWeight);

        double itemWeight = 0D;
        for (ControlListItem item : tblControlListItems.getItems()) {
            // Weight-unit items add their finish weight. Any other unit adds finish quantity times
            // the product's weight per piece, and only when both values are present.
            if (item.getFinishProduct().getUnit().getUnitType() == 2) { // weight
                if (item.getFinishWeight() != null) {
                    itemWeight += item.getFinishWeight();
                }
            } else {
                Double oneWeight = item.getFinishProduct().getWeightForOneProduct();
                if (oneWeight != null && item.getFinishQuantity() != null) {
                    itemWeight += item.getFinishQuantity() * oneWeight;
                }
            }
        }
        spEntityWeight.getValueFactory().setValue(itemWeight + tareWeight);
    }

    /**
     * Works like editControlListItem, but tares live directly in the entity's list. The dialog
     * also receives the task's tare list and a read-only flag when the user has no tare
     * permission.
     */
    public void editTare(TaskEntityTare tare) {
        TaskEntityTareEditDialog dlg = new TaskEntityTareEditDialog(stage, task, entity, tare, taskTareList, !permissionTareToAdd);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            if (!dlg.isNewObjectCreated()) {
                for (int i = 0; i < entity.getTares().size(); i++) {
                    if (entity.getTares().get(i).getId().equals(dlg.getTaskEntityTare().getId())) {
                        entity.getTares().set(i, dlg.getTaskEntityTare());
                        break;
                    }
                }
            } else {
                entity.getTares().add(dlg.getTaskEntityTare());
                tblTare.getItems().add(dlg.getTaskEntityTare());
            }
            tblTare.refresh();
        }
        tblTare.setCursor(Cursor.DEFAULT);
        calcTareAndEntityWeight();
    }

    public void removeTare(TaskEntityTare tare) {
        // The confirmation text names the tare type; after removal, only the weights are
        // recalculated because the tare table has no row numbers.
        AlertDialog dlg = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, String.format(
                Translation.translate("confirm.delete"), tare.getTareType().getName()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) return;

        for (int i = 0; i < entity.getTares().size(); ++i) {
            if (entity.getTares().get(i).getId().equals(tare.getId())) {
                entity.getTares().remove(i);
                tblTare.getItems().remove(tare);
                break;
            }
        }
        calcTareAndEntityWeight();
    }



    /**
     * Re-queries the control list items on the server, filtered by article number and product
     * name, with the table's current sort when no order is given. The reply returns under
     * REQ_CONTROLLIST and replaces the table rows.
     */
    public void getList(List<String> order) {
        if (order == null || order.size() == 0)
            order = tblControlListItems.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        // Blank filter fields are left out of the map, so clearing both fields requests the
        // unfiltered list.
        if (!tfProductArticleNumber.getText().isBlank()) {
            filterMap.put("article_number", tfProductArticleNumber.getText());
        }
        if (!tfProductName.getText().isBlank()) {
            filterMap.put("product_name", tfProductName.getText());
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        PostControlListRequest req = new PostControlListRequest(params, assignment.getControlList().getId(),
                this, REQ_CONTROLLIST);
        req.makeRequest();
    }

    /**
     * Both tables call this, and the runtime type decides which editor opens; objects of any other
     * type are ignored.
     */
    @Override
    public void editObject(Object object) {
        if (object instanceof ControlListItem) {
            ControlListItem item = (ControlListItem)object;
            editControlListItem(item);
        }
        if (object instanceof TaskEntityTare) {
            TaskEntityTare tare = (TaskEntityTare) object;
            editTare(tare);
        }
    }

    @Override
    public void removeObject(Object object) {
        if (object instanceof ControlListItem) {
            ControlListItem item = (ControlListItem)object;
            removeControlListItem(item);
        }
        if (object instanceof TaskEntityTare) {
            TaskEntityTare tare = (TaskEntityTare) object;
            removeTare(tare);
        }
    }

    public void handleAddTare(ActionEvent actionEvent) {
        editTare(null);
    }

    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblTare);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleTareTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) // change selection
            return;

        if (tblTare.checkMouseEventOnHeader(ev)) return;

        TaskEntityTare tare = tblTare.getSelectionModel().getSelectedItem();
        if (tare == null) return;

        // Goes through editObject, which routes the tare to editTare.
        editObject(tare);
    }

    public void handleControlListSearchButton(ActionEvent actionEvent) {
        // The search keeps the table's current sort order.
        getList(tblControlListItems.getSort());
    }

    /**
     * Clears both filter fields before reloading, which returns the full list in the current sort
     * order.
     */
    public void handleControlListClearFilter(ActionEvent actionEvent) {
        tfProductArticleNumber.setText("");
        tfProductName.setText("");
        getList(tblControlListItems.getSort());
    }
}
