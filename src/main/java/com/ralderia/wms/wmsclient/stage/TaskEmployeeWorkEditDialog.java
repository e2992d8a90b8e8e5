/*
 * Edit dialog for one TaskEmployeeWork record together with a list of Step entries: the
 * constructor passes both to the controller and defers its init to the JavaFX thread, and closing
 * is left to the controller's verdict.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.wmsclient.controller.TaskEmployeeWorkEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class TaskEmployeeWorkEditDialog extends AbstractEditDialog {

    private static double WIDTH = 400;
    private static double HEIGHT = 280;

    private TaskEmployeeWork taskEmployeeWork;
    private List<Step> stepList;
    private final TaskEmployeeWorkEditController controller;

    public TaskEmployeeWorkEditDialog(Window owner, TaskEmployeeWork taskEmployeeWork, List<Step> stepList) {
        super(owner, WIDTH, HEIGHT);
        this.taskEmployeeWork = taskEmployeeWork;
        this.stepList = stepList;
        setResizable(false);
        controller = loader.getController();
        controller.setStepList(stepList);
        controller.setTaskEmployeeWork(taskEmployeeWork);
        // Deferred with runLater, so init runs after the constructor finishes and after both
        // setter calls above.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taskemployeeworkedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
