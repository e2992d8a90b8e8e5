/*
 * Dialog for adding a TaskEntity to a Task: the constructor gives the controller the task, the
 * entity and the step range (first step and count), then defers controller init to the JavaFX
 * thread. Closing is decided by the controller's canBeClosed.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.controller.TaskEntityAddController;

import javafx.application.Platform;
import javafx.stage.Window;

public class TaskEntityAddDialog extends AbstractEditDialog {

    private static double WIDTH = 430;
    private static double HEIGHT = 220;

    private final TaskEntity entity;
    private final Task task;
    private final TaskEntityAddController controller;

    /**
     * stepFrom and stepCount are forwarded unchanged to the controller; no range check happens
     * here.
     */
    public TaskEntityAddDialog(Window owner, TaskEntity entity, Task task, int stepFrom, int stepCount) {
        super(owner, WIDTH, HEIGHT);
        this.entity = entity;
        this.task = task;
        setResizable(false);
        controller = loader.getController();
        controller.setTask(this.task);
        controller.setTaskEntity(this.entity);
        controller.setStepsParams(stepFrom, stepCount);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taskentityadd.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
