/*
 * Runs a JavaFX dialog that edits the expense storage place of a task entity and its tare rows.
 * init fills the form and asks for the warehouse's storage areas. Choosing an area loads that
 * area's places. Every response comes back through responseDone under a request key, and UI
 * changes are posted to the FX thread. A CountDownLatch tracks outstanding requests. Once loading
 * settles, a snapshot of the entity and assignment is taken, and canBeClosed compares against it.
 * Saving posts the entity first, then an assignment marked as manual input; the dialog closes with
 * OK after the assignment response.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskEntityTare;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaOutListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaListRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.PostTaskEntityRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityTareEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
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
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class TaskEntityExpenseEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    private final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(com.ralderia.wms.wmsclient.controller.TaskEntityExpenseEditController.class);

    /**
     * Each key is passed to a request and comes back as reqKey in responseDone or responseError,
     * which is how results are routed to the right branch.
     */
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final String REQ_ASSIGNMENT_SAVE = "assignment_save";
    private static final String REQ_SAVE_TASK_ENTITY = "task_entity_save";

    /**
     * entity is the working copy the form edits. oldEntity is the baseline that canBeClosed
     * compares against; it is set by the load snapshot or after a successful save.
     */
    private TaskEntity entity;
    private TaskEntity oldEntity;

    private Task task;
    private Assignment assignment;
    private Assignment oldAssignment;

    /**
     * Each request batch gets a new latch. This class only calls countDown and getCount on it and
     * never awaits it, so it serves as a counter of pending responses.
     */
    private CountDownLatch requestsToSent;
    /**
     * This becomes true only when the snapshot is taken in response to a place-list load. Until
     * then, later zero-count responses can retake the snapshot.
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
    public ComboBox<ClientStorageArea> cbArea;
    @FXML
    public ComboBox<ClientStoragePlace> cbPlace;
    @FXML
    public ModelTable<TaskEntityTare> tblTare;
    @FXML
    public Button bnAddTare;
    @FXML
    public Button bnExportTare;
    @FXML
    public Button bnSave;
    @FXML
    public DoubleSpinner spTareWeight;

    /**
     * Holds the finish place of the first task assignment that has one. When the entity has no
     * place of its own, it preselects the area and the place.
     */
    private StoragePlace assignmentFinishPlace;
    private Employee currEmployee;
    private List<TaskTare>  taskTareList;

    /**
     * Set in init to write permission on the tare model combined with an invoice status other than
     * FINISH or FINISH_ERROR. It also controls whether the save button is visible.
     */
    private boolean permissionTareToAdd;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * The setters must all run before init, because init and editTare read entity, task,
     * assignment and taskTareList without null checks.
     */
    public void setTaskEntity(TaskEntity entity) {
        this.entity = entity;
    }

    public void setTask(Task task) {
        this.task = task;
    }
    public void setTaskTareList(List<TaskTare> taskTareList){
        this.taskTareList = taskTareList;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    /**
     * The place list is cleared before the fetch so places from the previous area can't be picked
     * while the request is pending. This call creates no new latch; a countDown on a latch already
     * at zero leaves it at zero.
     */
    private void loadStoragePlaces(UUID areaId) {
        cbPlace.getItems().clear();
        final GetStoragePlaceAreaListRequest req = new GetStoragePlaceAreaListRequest(areaId, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * Takes the first assignment with a non-null finish place and stops there. If no assignment
     * has one, assignmentFinishPlace stays null and nothing is preselected, except when a list has
     * exactly one entry.
     */
    private void setEntityPlace(){
        for(Assignment a: task.getAssignments()){
            if(a.getFinishPlace() != null) {
                assignmentFinishPlace = a.getFinishPlace();
                break;
            }
        }
    }


    /**
     * Before the area request goes out, the area listener must be in place, because the response
     * selects an area and that selection is what triggers the place load.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        tfCode.setText(entity.getEntity().getCode());
        lPlace.setText(Translation.translate("taskentity.place.expense"));
        lArea.setText(Translation.translate("taskentity.area.expense"));
        currEmployee = Session.getInstance().getEmployee();

        // Selecting an area starts a place request for it. Clearing the selection empties the
        // places, so a place can never belong to a different area than the one shown.
        cbArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null)
                loadStoragePlaces(newValue.getId());
            else
                cbPlace.getItems().clear();
        });
        // The assignment finish place is only used as a fallback when the entity has no place yet.
        if(entity.getPlace() == null) {
            setEntityPlace();
        }
        // tary
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("taskentitytare");
        permissionTareToAdd = false;
        // если разрешение на "лабать" и задание не закрыто - работаем
        if(currEmployee.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE) && !task.getInvoice().getStatus().equals("FINISH") && !task.getInvoice().getStatus().equals("FINISH_ERROR")){
            permissionTareToAdd = true;
        }

        // если ничего не отвезли и права позволяют - работаем
        if(permissionTareToAdd && task.getInvoice().getDocOrder().getTare().size() <= 0){
            tblTare.init(metaData, this);
        }
        else {
            bnAddTare.setVisible(false);
            tblTare.init(metaData, this, true);
        }

        // These UI updates are queued on the FX thread. The spinner is set only when the entity
        // already has a tare weight, so a null weight leaves the spinner at its default.
        Platform.runLater(() -> {
            if (entity.getTareWeight() != null)
                spTareWeight.getValueFactory().setValue(entity.getTareWeight());
            // The table shows a separate observable list built from the entity's tares. That is
            // why editTare and removeTare change both lists.
            ObservableList<TaskEntityTare> tarerows = FXCollections.observableArrayList(entity.getTares());
            tblTare.setItems(tarerows);
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
            setAllowEdition(permissionTareToAdd);
        });

        // This first baseline for the assignment is later replaced by the snapshot taken when
        // loading finishes.
        oldAssignment = new Assignment(assignment);
        //Заполняем поля
        final GetStorageAreaOutListForWarehouseRequest areaListRequest = new GetStorageAreaOutListForWarehouseRequest(task.getInvoice().getWarehouse().getId(), this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        // The count of one covers the area request; its response brings the latch to zero.
        requestsToSent = new CountDownLatch(1);
        areaListRequest.makeRequest();
    }

    /**
     * A spinner value of 0 is stored as a null tare weight, and any other value is stored as is: 0
     * gives null, 12.5 gives 12.5. A chosen place is copied into both the entity place and the
     * assignment finish place. With no place chosen, the entity place is nulled but the assignment
     * keeps its finish place.
     */
    private void setTaskEntityValues(TaskEntity te, Assignment a){
        if (spTareWeight.getValue() != 0)
            te.setTareWeight(spTareWeight.getValue());
        else
            te.setTareWeight(null);
        // для taskexpense берем полку с интерфейса
        if(cbPlace.getValue() != null){
            StoragePlace place = new StoragePlace(cbPlace.getValue());
            te.setPlace(place);
            a.setFinishPlace(place);
        }
        else
            te.setPlace(null);
    }


    @Override
    public void handleSave() throws JsonProcessingException {
        // The work is done on copies, so a failed validation leaves entity and assignment
        // unchanged.
        Assignment a = new Assignment(assignment);
        TaskEntity te = new TaskEntity(entity);
        if(!doPresaveEntity(te,a))
            return;
        // The copies carrying the chosen finish place replace the assignment and the entity; the
        // assignment post reads it later.
        assignment = a;
        entity = te;
        // The button stays disabled while the save is in flight. responseError enables it again so
        // the user can retry.
        bnSave.setDisable(true);
        final PostTaskEntityRequest entityRequest = new PostTaskEntityRequest(te, this, REQ_SAVE_TASK_ENTITY);
        requestsToSent = new CountDownLatch(1);
        entityRequest.makeRequest();
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * A place must be chosen. The error text is built from the place label's text, and focus moves
     * to the place box so the user can fix it right away.
     */
    private boolean doPresaveEntity(TaskEntity te, Assignment a){
        if(cbPlace.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), lPlace.getText());
            final AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbPlace.requestFocus();
            return false;
        }

        setTaskEntityValues(te, a);
        return true;
    }

    /**
     * Current form values are applied to fresh copies and compared with the baselines. If both
     * match, the dialog closes without asking. Otherwise the user is asked to confirm, and any
     * answer but YES keeps the dialog open.
     */
    public boolean canBeClosed() {
        Assignment a = new Assignment(assignment);
        TaskEntity te = new TaskEntity(entity);
        setTaskEntityValues(te,a);
        if (a.equals(oldAssignment) && te.equals(oldEntity))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        final String msg = String.format(fmt, entity.getEntity().getCode() != null ? entity.getEntity().getCode() : "");

        final AlertDialog alert = new AlertDialog(
                stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES))
            return true;
        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        // Each area is added, and the one matching the entity's place area is selected, or else
        // the one matching the assignment finish place area. If there is exactly one area, it is
        // selected anyway; for example, a single area with no stored place still triggers a place
        // load through the listener.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) ) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;

            //Заполняем список мест хранения
            Platform.runLater(() -> {
                for (int i = 0; i < storageAreasList.size(); i++) {
                    cbArea.getItems().add(storageAreasList.get(i));
                    if(entity.getPlace() != null) {
                        if (storageAreasList.get(i).getId().equals(entity.getPlace().getArea().getId()))
                            cbArea.getSelectionModel().select(storageAreasList.get(i));
                    }
                    else{
                        if(assignmentFinishPlace != null){
                            if (storageAreasList.get(i).getId().equals(assignmentFinishPlace.getArea().getId()))
                                cbArea.getSelectionModel().select(storageAreasList.get(i));
                        }
                    }

                }
                if (storageAreasList.size() == 1)
                    cbArea.getSelectionModel().select(storageAreasList.get(0));
                logger.debug("Storageareas loaded");
            });
            // This countDown brings init's latch to zero, so the snapshot below can run for this
            // response.
            requestsToSent.countDown();
        }
        if(reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)){
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            Platform.runLater(() -> {
                // Clearing again here keeps results from an earlier area selection from piling up
                // if responses arrive after another selection.
                cbPlace.getItems().clear();
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    cbPlace.getItems().add(storagePlaceList.get(i));
                    if(entity.getPlace() != null) {
                        if (storagePlaceList.get(i).getId().equals(entity.getPlace().getId()))
                            cbPlace.getSelectionModel().select(storagePlaceList.get(i));
                    }
                    else { //берем полку в задание, если оное имеет полку
                        if (assignmentFinishPlace != null) {
                            if (storagePlaceList.get(i).getId().equals(assignmentFinishPlace.getId()))
                                cbPlace.getSelectionModel().select(storagePlaceList.get(i));
                        }
                    }
                }
                if (storagePlaceList.size() == 1)
                    cbPlace.getSelectionModel().select(storagePlaceList.get(0));
                logger.debug("StoragePlaces loaded");
            });
            requestsToSent.countDown();
        }
        // The assignment baseline is refreshed. When no responses remain, the dialog closes with
        // OK and the session's update endpoint gets a "task" message.
        if (REQ_ASSIGNMENT_SAVE.equals(reqKey)) {
            oldAssignment = new Assignment(assignment);

            requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    stage.setResult(ButtonType.OK);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    stage.close();
                });
            }
        }
        // After the entity saves, its baseline is refreshed and a new latch of one is set up for
        // the assignment post. The return skips the load-snapshot logic below.
        if (REQ_SAVE_TASK_ENTITY.equals(reqKey)) {
            oldEntity = new TaskEntity(entity);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                bnSave.setDisable(true);
                // The copy is built from the assignment that handleSave replaced, so it already
                // carries the chosen finish place.
                Assignment a = new Assignment(assignment);
                a.setManualInput(true); //пометить узнать, что заведена вручную
                a.setTask(task);
                a.setOrder(task.getInvoice().getDocOrder());
                a.setInvoice(task.getInvoice());
                final PostAssignmentRequest assignmentRequest = new PostAssignmentRequest(a, this, REQ_ASSIGNMENT_SAVE);
                requestsToSent = new CountDownLatch(1);
                assignmentRequest.makeRequest();
            });
            return;
        }

        // Only the storage-area load and the place loads reach this point. The snapshot is taken
        // from the form state on the first response that finds the latch at zero, and taken again
        // after the first place load. Extra countDown calls on a zero latch leave it at zero.
        if (requestsToSent.getCount() != 0)
            return;
        // Platform.runLater runs tasks in the order they were submitted, so this snapshot runs
        // after the list-filling task queued above for the same response. It therefore sees the
        // selections made there.
        Platform.runLater(() -> {
            if (!initialized) {
                oldEntity = new TaskEntity(entity);
                oldAssignment = new Assignment(assignment);
                setTaskEntityValues(oldEntity, oldAssignment);
                initialized = REQ_STORAGE_PLACE_AREA_LIST.equals(reqKey);
            }
        });
    }


    @Override
    public void responseError(final int status, Exception error, String reqKey) {
        // The error message is first parsed as a ServerResponse JSON body. If parsing fails, resp
        // stays null and the message falls back to the exception's own text, then to the
        // unknown-error key.
        final ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if (resp != null) {
            // When the response carries data, the translated key is formatted with it. Any
            // formatting exception falls back to the plain translated key.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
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
        final String finalMsg = msg;
        Platform.runLater(() -> {
            final AlertDialog alert = new AlertDialog(
                    stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            bnSave.setDisable(false);
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        bnSave.setVisible(allow);
    }

    /**
     * Sums the tare weights that are not null. For example, 2.5, null and 1.0 give 3.5. With no
     * tares the sum is 0.0, which setTaskEntityValues later stores as a null tare weight.
     */
    private void calcTareWeight() {
        double tareWeight = 0.00;
        for (TaskEntityTare tare : entity.getTares()) {
            if (tare.getWeight() != null)
                tareWeight += tare.getWeight();
        }
        spTareWeight.getValueFactory().setValue(tareWeight);
    }

    public void editTare(TaskEntityTare tare) {
        // A null tare means a new one. The last argument is true under the same condition that
        // kept the table from being editable in init: no permission, or the order already has
        // tare.
        TaskEntityTareEditDialog dlg = new TaskEntityTareEditDialog(stage, task,entity, tare, taskTareList, !permissionTareToAdd || task.getInvoice().getDocOrder().getTare().size() > 0 );
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            // An edited tare replaces the entry in the entity's list with the same id, first match
            // only. A new tare is added to both the entity's list and the table's separate list.
            if (!dlg.isNewObjectCreated()) { //не новый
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
        // The cursor reset and the weight recalculation run even when the dialog was cancelled.
        tblTare.setCursor(Cursor.DEFAULT);
        calcTareWeight();
    }

    /**
     * Only a YES answer deletes. The first entity tare with a matching id is removed, along with
     * the same object in the table's list, and then the weight is recalculated.
     */
    public void removeTare(TaskEntityTare tare) {
        AlertDialog dlg = new AlertDialog(
                stage, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), tare.getTareType().getName()),
                ButtonType.YES,
                ButtonType.NO);
        dlg.showAndWait();

        if (!dlg.getResult().equals(ButtonType.YES))
            return;
        for (int i = 0; i < entity.getTares().size(); i++) {
            if (entity.getTares().get(i).getId().equals(tare.getId())) {
                entity.getTares().remove(i);
                tblTare.getItems().remove(tare);
                break;
            }
        }
        calcTareWeight();
    }

    /**
     * The table calls back with Object. Anything that is not a TaskEntityTare is ignored, here and
     * in removeObject.
     */
    @Override
    public void editObject(Object object) {
        if (object instanceof TaskEntityTare)
            editTare((TaskEntityTare) object);
    }

    @Override
    public void removeObject(Object object) {
        if (object instanceof TaskEntityTare)
            removeTare((TaskEntityTare) object);
    }

    public void handleAddTare(ActionEvent actionEvent) {
            editTare(null);
    }

    /**
     * The table is written to a new temporary xlsx file, which is then opened with the desktop's
     * default application. Any IOException is rethrown unchecked.
     */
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

    /**
     * A single click does nothing. Other click counts on a selected row, but not on the header,
     * open the tare editor through editObject.
     */
    public void handleTareTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1)
            return;
        if (tblTare.checkMouseEventOnHeader(ev))
            return;

        TaskEntityTare tare = tblTare.getSelectionModel().getSelectedItem();
        if (tare == null)
            return;
        editObject(tare);
    }
}
