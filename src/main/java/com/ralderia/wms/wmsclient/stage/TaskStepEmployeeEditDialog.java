/*
 * Edits a list of TaskStepEmployee entries: the constructor hands the list to the controller and
 * defers its init to the JavaFX thread, and the controller decides whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.TaskStepEmployee;
import com.ralderia.wms.wmsclient.controller.TaskStepEmployeeEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class TaskStepEmployeeEditDialog extends AbstractEditDialog {

    private static double WIDTH = 480;
    private static double HEIGHT = 470;

    private final TaskStepEmployeeEditController controller;

    private List<TaskStepEmployee> taskStepEmployeeList;

    public TaskStepEmployeeEditDialog(Window owner, List<TaskStepEmployee> taskStepEmployeeList) {
        super(owner, WIDTH, HEIGHT);
        this.taskStepEmployeeList = taskStepEmployeeList;
        setResizable(false);
        controller = loader.getController();
        // The list reference is passed to the controller as given; this class keeps the same
        // reference in its field.
        controller.setTaskStepEmployeeList(taskStepEmployeeList);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taskstepemployeeedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
