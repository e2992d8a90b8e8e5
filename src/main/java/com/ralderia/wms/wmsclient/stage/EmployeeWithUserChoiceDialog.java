/*
 * Lets the user choose an Employee in a fixed-size 1020 by 690 window backed by
 * employeewithuserchoice.fxml and titled from a translation key. init and refreshContent run in
 * that order in one task queued on the JavaFX thread. getSelectedEmployee delegates to the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.EmployeeWithUserChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class EmployeeWithUserChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 1020f;
    private static double HEIGHT = 690;
    private EmployeeWithUserChoiceController controller;

    public EmployeeWithUserChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("employees.employeechoice"));
        controller = (EmployeeWithUserChoiceController) loader.getController();
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/employeewithuserchoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Delegates to the controller, so it returns whatever that controller holds at the time of the
     * call.
     */
    public Employee getSelectedEmployee() {
        return controller.getSelectedEmployee();
    }
}
