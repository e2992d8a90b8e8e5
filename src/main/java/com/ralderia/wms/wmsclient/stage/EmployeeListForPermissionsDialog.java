/*
 * Shows a fixed-size 920 by 600 employee list with a translated title, owned by a Stage rather
 * than a plain Window. Its controller receives the given EmployeePermissions list in its deferred
 * init, and closing is never blocked.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.EmployeeListForPermissionsController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

public class EmployeeListForPermissionsDialog extends AbstractEditDialog {
    private static double WIDTH = 920f;
    private static double HEIGHT = 600f;
    private final EmployeeListForPermissionsController controller;

    public EmployeeListForPermissionsDialog(Stage stage,
                                            List<EmployeePermissions> permissions) {
        super(stage, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("employee.select_employee_to_copy_permissions"));
        controller = (EmployeeListForPermissionsController) loader.getController();
        // The permissions list reaches the controller only through init, which runs later on the
        // JavaFX thread, and not through a setter beforehand.
        Platform.runLater(() -> controller.init(this, permissions));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/employeelistforpermissions.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }
}
