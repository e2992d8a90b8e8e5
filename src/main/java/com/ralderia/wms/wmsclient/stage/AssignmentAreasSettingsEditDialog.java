/*
 * Fixed-size 380x310 dialog that passes assignment-area settings to its controller, queues the
 * controller's init, and leaves the close decision to it.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.wmsclient.controller.AssignmentAreasSettingsEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class AssignmentAreasSettingsEditDialog extends AbstractEditDialog {
    private static double WIDTH = 380;
    private static double HEIGHT = 310;
    private final AssignmentAreasSettingsEditController controller;
    private AssignmentAreasSettings aas;

    public AssignmentAreasSettingsEditDialog(Window owner, AssignmentAreasSettings aas) {
        super(owner, WIDTH, HEIGHT);

        this.aas = aas;

        setResizable(false);
        controller = loader.getController();
        controller.setAssignmentAreasSettings(aas);
        // Deferred until after construction so init sees both the settings and the finished stage.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/assignmentareassettingsedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
