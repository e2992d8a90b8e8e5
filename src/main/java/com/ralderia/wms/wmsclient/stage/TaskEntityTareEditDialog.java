/*
 * Add-or-edit dialog for a TaskEntityTare: a null tare marks the dialog as creating a new object,
 * the controller receives the task, entity, tare, tare list and disable flag, and init runs later
 * on the JavaFX thread. The resulting tare is read back from the controller through
 * getTaskEntityTare.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskEntityTare;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.controller.TaskEntityTareEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class TaskEntityTareEditDialog extends AbstractEditDialog {

    private static double WIDTH = 420;
    private static double HEIGHT = 250;

    private TaskEntityTare tare;
    private final TaskEntityTareEditController controller;

    public TaskEntityTareEditDialog(Window owner, Task task, TaskEntity entity, TaskEntityTare tare, List<TaskTare> taskTareList, boolean disable) {
        super(owner, WIDTH, HEIGHT);
        this.tare = tare;
        // Null means a new tare is being created; the inherited newObjectCreated flag is left
        // unchanged otherwise.
        if (tare == null) {
            this.newObjectCreated = true;
        }
        setResizable(false);
        controller = loader.getController();
        controller.setTask(task);
        controller.setEntity(entity);
        controller.setTaskEntityTare(tare);
        controller.setTaskTareList(taskTareList);
        controller.setDisable(disable);
        Platform.runLater(() -> controller.init(tare, this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taskentitytareedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Delegates to the controller rather than the tare field, so it reflects the controller's
     * current tare.
     */
    public TaskEntityTare getTaskEntityTare() {
        return controller.getTaskEntityTare();
    }

}
