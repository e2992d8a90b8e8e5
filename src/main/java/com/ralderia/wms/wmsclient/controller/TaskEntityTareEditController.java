/*
 * Backs a dialog that creates or edits one tare record of a task entity. init starts two list
 * requests, and each response fills the type or quality combo box. It then either loads the passed
 * tare into the controls or creates a new one with a random id, and snapshots it as oldTare.
 * Listeners keep the weight equal to quantity times the chosen type's unit weight, and picking a
 * type presets the quantity from the order's tare of that type. On OK, doPreSaveTaskEntityTare
 * validates the controls and copies them into tare, while canBeClosed compares a copy of the
 * current values with oldTare to warn about unsaved changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskEntityTare;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetQualityDefectListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

public class TaskEntityTareEditController implements EditDialogController<TaskEntityTare>, NetworkCallback<Object> {

    private static final String REQ_QUALITY_DEFECT_LIST = "quality_defect_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";

    @FXML
    private ComboBox<TareType> cbType;
    @FXML
    private IntegerSpinner spQuantity;
    @FXML
    private ComboBox<Quality> cbQuality;
    @FXML
    private DoubleSpinner spWeight;
    @FXML
    public Button bnSave;
    /**
     * Starts at two in init and is counted down once for each list that loads.
     */
    private CountDownLatch requestsToSent;
    private AbstractEditDialog stage;
    private Task task;
    private TaskEntity entity;
    private TaskEntityTare tare;
    /**
     * Snapshot taken after the controls are filled; canBeClosed compares against it, and the
     * quantity check takes the last stored quantity from it.
     */
    private TaskEntityTare oldTare;
    private boolean disable;
    /**
     * Set while responseDone loads a stored tare, so the type and quantity listeners do not
     * overwrite its stored quantity and weight.
     */
    private boolean filling;
    private List<TaskTare> taskTareList;

    public Stage getStage() {
        return stage;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setEntity(TaskEntity entity) {
        this.entity = entity;
    }

    public void setTaskEntityTare(TaskEntityTare tare) {
        this.tare = tare;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public TaskEntityTare getTaskEntityTare() {
        return tare;
    }

    public void setTaskTareList(List<TaskTare> taskTareList) {
        this.taskTareList = taskTareList;
    }

    /**
     * Both requests are started before the listeners are attached, and their results come back
     * through responseDone under the matching key. The disable flag is read only when the queued
     * task at the end runs, not when init is called.
     */
    @Override
    public void init(TaskEntityTare tare, AbstractEditDialog stage) {
        this.tare = tare;
        this.stage = stage;

        GetQualityDefectListRequest qreq = new GetQualityDefectListRequest(this, REQ_QUALITY_DEFECT_LIST);
        GetTareTypeListRequest tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        requestsToSent = new CountDownLatch(2);
        qreq.makeRequest();
        tareTypeListRequest.makeRequest();

        // Recomputes the weight as unit weight times quantity: a unit weight of 1.5 and a quantity
        // of 4 give 6.0. It is skipped while filling, so a stored weight survives loading.
        spQuantity.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null && cbType.getValue() != null && !filling) {
                Platform.runLater(() -> {
                    Double weight = cbType.getValue().getWeight() * newValue;
                    spWeight.getValueFactory().setValue(weight);
                });
            }
        });

        // Choosing a type recomputes the weight, then presets the quantity from the order tare of
        // that type, or 0 if the order has none. Setting the quantity fires the quantity listener,
        // which recomputes the weight again from the new quantity.
        cbType.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null && !filling) {
                Platform.runLater(() -> {
                    if (spQuantity.getValue() != null) {
                        Double weight = spQuantity.getValue() * newValue.getWeight();
                        spWeight.getValueFactory().setValue(weight);
                    }

                    OrderTare orderTare = findOrderTare(newValue);
                    if (orderTare != null) {
                        spQuantity.getValueFactory().setValue(orderTare.getQuantity());
                    } else {
                        spQuantity.getValueFactory().setValue(0);
                    }
                });
            }
        });
        Platform.runLater(() -> setAllowEdition(!disable));
    }

    /**
     * Closes with OK only after validation has written the control values into tare.
     */
    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSaveTaskEntityTare()) {
            return;
        }
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Compares a copy of tare that carries the current control values with the oldTare snapshot,
     * so only real edits ask for confirmation. Before any response has arrived, tare can be null
     * and closing is allowed.
     */
    @Override
    public boolean canBeClosed() {
        if (tare == null) return true;
        TaskEntityTare tet = new TaskEntityTare(tare);
        setTaskEntityTareValues(tet);
        if (tet.equals(oldTare)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, cbType.getValue() != null ? cbType.getValue().getName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (alert.getResult().equals(ButtonType.YES))
            return true;
        return false;
    }

    /**
     * Writes all four control values onto the given tare; used for the comparison copy and, on
     * save, for tare itself.
     */
    private void setTaskEntityTareValues(TaskEntityTare tet) {
        tet.setTareType(cbType.getValue());
        tet.setTareTypeQuantity(spQuantity.getValue());
        tet.setQuality(cbQuality.getValue());
        tet.setWeight(spWeight.getValue());
    }

    /**
     * Проверяет, что у сущности нет другой тары с тем же видом тары и качеством.
     */
    private boolean checkTaskEntityTare() {
        TareType type = cbType.getValue();
        Quality quality = cbQuality.getValue();
        for (TaskEntityTare tet : entity.getTares()) {
            // The tare being edited is in the entity's list too, so it is matched by id and
            // ignored.
            if (tet.getId().equals(tare.getId())) {
                continue;
            }
            if (!Objects.equals(tet.getTareType().getId(), type.getId())) {
                continue;
            }
            // Skips unless the qualities match: both absent counts as a match, while one absent or
            // different ids does not. For example, another tare of the same type with no quality,
            // while no quality is chosen here, raises the not-unique error.
            if (!(quality == null && tet.getQuality() == null) &&
                    (quality == null || tet.getQuality() == null
                    || !Objects.equals(quality.getId(), tet.getQuality().getId()))) {
                continue;
            }
            String msg = Translation.translate("error.notunique.taskentitytare");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        return true;
    }

    /**
     * Returns the first order tare whose type id equals the given type's id, or null when the
     * order has no tare of that type.
     */
    private OrderTare findOrderTare(TareType tt) {
        for (OrderTare tare : task.getInvoice().getDocOrder().getTare()) {
            if (tare.getTareType().getId().equals(tt.getId())) {
                return tare;
            }
        }
        return null;
    }

    /**
     * Takes the task-wide quantity for the type from taskTareList, returning the first match or 0
     * when the type is absent.
     */
    private int getOrderTareTypeQuantity(TareType tt) {
        int quantity = 0;
        for (TaskTare taskTare : taskTareList) {
            if (taskTare.getTareType().getId().equals(tt.getId())) {
                return taskTare.getOrderTareTypeQuantity();
            }
        }
        return quantity;
    }

    /**
     * Runs the checks in order and stops at the first failure, focusing the offending control
     * where there is one. Only when every check passes are the control values written into tare.
     */
    private boolean doPreSaveTaskEntityTare() {

        if (cbType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("taskentitytare.taretype.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbType.requestFocus();
            return false;
        }
        // Zero counts as empty, so a quantity of 0 cannot be saved.
        if (spQuantity.getValue() == null || spQuantity.getValue() == 0) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("taskentitytare.quantity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spQuantity.requestFocus();
            return false;
        }

        // Сохраняемое значение не должно быть равно одному из значений в таком же сочетании.
        if (!checkTaskEntityTare()) {
            return false;
        }

        //
        // Проверка на кол-во виды тары
        //
        if (task.getInvoice().getDocOrder().getTare().size() > 0 && cbQuality.getValue() == null) {
            OrderTare t = findOrderTare(cbType.getValue());
            // По заданию нет вида тары, которую сохраняется - предупреждение
            // Если ответ канцел, прервать сохранение
            if (t == null) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, Translation.translate("error.docorder.taretypenotfound.income"), ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) {
                    return false;
                }
            } else {
                //
                // Кол-во тары текущего вида на всех участниках, минус участник, под которым раскрыто (если
                // существует его значение на колонке Количество), должно быть меньше, либо равна значениям кол-ва тары в
                // задании.
                //
                int orderQuantity = getOrderTareTypeQuantity(cbType.getValue());// значение из заданий
                // This tare's stored quantity is already part of the task total, so it is taken
                // out before the new value is added. For example, with a limit of 10, a task total
                // of 6 and a stored 2, 4 remain; a quantity of 7 gives 11 and is rejected, while 6
                // passes.
                if (oldTare.getLastTareTypeQuantity() != null) {
                    orderQuantity -= oldTare.getLastTareTypeQuantity();
                }
                // Кол-во тары не должно превышать значения в задании.
                if (spQuantity.getValue() + orderQuantity > t.getQuantity()) {
                    AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, Translation.translate("error.docorder.taretype.quantity.income"), ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            }
        }
        setTaskEntityTareValues(tare);
        return true;
    }

    /**
     * Each response adds its list to its combo box and then queues the block that loads tare into
     * the controls, so that block runs once per response, twice when both lists load.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_QUALITY_DEFECT_LIST)) {
            List<Quality> qualityList = (List<Quality>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < qualityList.size(); i++) {
                    cbQuality.getItems().add(qualityList.get(i));
                }
            });
            System.out.println("Qualities loaded");
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypesList = (List<TareType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < tareTypesList.size(); i++) {
                    cbType.getItems().add(tareTypesList.get(i));
                }
            });
            System.out.println("Tare types loaded");
            requestsToSent.countDown();
        }

        Platform.runLater(() -> {
            if (tare != null) {
                if (tare.getTareType() != null) {
                    stage.setMainTitleText(tare.getTareType().getName());
                }
                // filling guards only the type and quantity setters; quality and weight are set
                // after it is cleared, and those controls have no listeners here.
                filling = true;
                cbType.getSelectionModel().select(tare.getTareType());
                spQuantity.getValueFactory().setValue(tare.getTareTypeQuantity());
                filling = false;
                cbQuality.getSelectionModel().select(tare.getQuality());
                spWeight.getValueFactory().setValue(tare.getWeight());
            } else {
                // A new tare gets a random id, the entity's underlying entity and the task; its
                // other fields stay unset until save.
                tare = new TaskEntityTare();
                tare.setId(UUID.randomUUID());
                tare.setEntity(entity.getEntity());
                tare.setTask(task);
            }
            // Taken before the user can edit, so canBeClosed sees no change until a control is
            // altered.
            oldTare = new TaskEntityTare(tare);
        });
    }

    /**
     * Tries to read the error body as a ServerResponse and shows its translated message key. If
     * parsing fails, the raw body is shown, and if that is null, a generic translated message.
     */
    @Override
    public void responseError(int status, String errorMessage, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorMessage, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorMessage != null ? errorMessage : Translation.translate("error.server.unknown");
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * When editing is not allowed, disables the type, quantity and quality controls and hides the
     * save button.
     */
    public void setAllowEdition(boolean allow) {
        cbType.setDisable(!allow);
        spQuantity.setDisable(!allow);
        cbQuality.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
