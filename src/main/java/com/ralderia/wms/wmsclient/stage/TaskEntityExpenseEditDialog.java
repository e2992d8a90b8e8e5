/*
 * Expense editor for a TaskEntity: the constructor gives the controller the task, tare list,
 * assignment and entity, then schedules init on the JavaFX thread. It shares the 700 by 500 size
 * and the four-argument superclass call with the entity edit dialog, but passes no order items and
 * no disabled flag.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.controller.TaskEntityExpenseEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class TaskEntityExpenseEditDialog extends AbstractEditDialog {

    private static double WIDTH = 700;
    private static double HEIGHT = 500;

    private final TaskEntity entity;
    private final Task task;
    private final Assignment assignment;
    private final TaskEntityExpenseEditController controller;

    public TaskEntityExpenseEditDialog(Window owner, TaskEntity entity, Task task, List<TaskTare> taskTareList, Assignment assignment) {
        super(owner, WIDTH, HEIGHT, true);
        this.entity = entity;
        this.task = task;
        this.assignment = assignment;
        controller = loader.getController();
        controller.setTask(this.task);
        controller.setTaskTareList(taskTareList);
        controller.setAssignment(assignment);
        controller.setTaskEntity(this.entity);
        // Queued with runLater, so init follows the constructor and sees all four setter values.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taskentityexpenseedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
