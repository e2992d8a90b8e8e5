/*
 * Fixed-size 400x310 dialog that passes an assignment and a list of task entities to its
 * controller, then queues the controller's init and delegates the close decision to it.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.wmsclient.controller.AssignmentEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class AssignmentEditDialog extends AbstractEditDialog {
    private static double WIDTH = 400;
    private static double HEIGHT = 310;
    private final AssignmentEditController controller;
    private Assignment assignment;
    private List<TaskEntity> entityList;

    public AssignmentEditDialog(Window owner, Assignment assignment, List<TaskEntity> entityList) {
        super(owner, WIDTH, HEIGHT);

        this.assignment = assignment;
        this.entityList = entityList;

        setResizable(false);
        controller = loader.getController();
        // The entity list is handed over before the assignment, and both before init is queued, so
        // the controller has all its data when init runs.
        controller.setEntityList(entityList);
        controller.setAssignment(assignment);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/assignmentedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
