/*
 * Editor for a TaskEntity within a Task: the constructor gives the controller the task, its
 * order-item and tare lists, the assignment, the entity and a disabled flag, then defers init to
 * the JavaFX thread. The task and entity passed on are the same objects kept in the final fields,
 * it uses the four-argument superclass constructor, and the close decision comes from the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.controller.TaskEntityEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class TaskEntityEditDialog extends AbstractEditDialog {

    private static double WIDTH = 700;
    private static double HEIGHT = 500;

    private final TaskEntity entity;
    private final Task task;
    private final Assignment assignment;
    private final TaskEntityEditController controller;

    public TaskEntityEditDialog(Window owner, TaskEntity entity, Task task, List<TaskOrderItem> taskOrderItemList, List<TaskTare> taskTareList, Assignment assignment, boolean disabled) {
        super(owner, WIDTH, HEIGHT, true);
        this.entity = entity;
        this.task = task;
        this.assignment = assignment;
        controller = loader.getController();
        controller.setTask(this.task);
        controller.setTaskOrderItemList(taskOrderItemList);
        controller.setTaskTareList(taskTareList);
        controller.setAssignment(assignment);
        controller.setTaskEntity(this.entity);
        // The disabled flag is set last, still before the deferred init, so the controller already
        // holds it when init executes.
        controller.setDisabled(disabled);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taskentityedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
