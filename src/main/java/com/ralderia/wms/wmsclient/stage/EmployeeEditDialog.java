/*
 * Shows a fixed-size 1020 by 690 editor for one Employee through the controller of
 * employeeedit.fxml. The employee is handed over first, init is queued on the JavaFX thread, and
 * the controller's canBeClosed decides whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.wmsclient.controller.EmployeeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class EmployeeEditDialog extends AbstractEditDialog {
    private static double WIDTH = 1020f;
    private static double HEIGHT = 690;
    private EmployeeEditController controller;

    public EmployeeEditDialog(Window owner, Employee employee) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        controller = (EmployeeEditController) loader.getController();
        controller.setEmployee(employee);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/employeeedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
