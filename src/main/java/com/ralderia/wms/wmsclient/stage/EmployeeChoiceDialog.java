/*
 * Lets the user choose an Employee in a fixed-size 1020 by 690 window with a translated title.
 * After construction, init and then refreshContent run together on the JavaFX thread.
 * getSelectedEmployee reads the choice back from the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.EmployeeChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class EmployeeChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 1020f;
    private static double HEIGHT = 690;
    private EmployeeChoiceController controller;

    public EmployeeChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("employees.employeechoice"));
        controller = (EmployeeChoiceController) loader.getController();
        // init runs before refreshContent in the same queued task, so the controller is set up
        // before its content is refreshed.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/employeechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    public Employee getSelectedEmployee() {
        return controller.getSelectedEmployee();
    }
}
