/*
 * Shows a fixed-size dialog for choosing storage areas for an employee. The warehouses and the
 * employee reach the controller in a deferred init, after which the content is refreshed, and the
 * chosen areas are read back through getStorageAreas.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.StorageAreaEmployeeListChoiceController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class StorageAreaEmployeeListChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 1020.0;
    private static double HEIGHT = 690.0;

    private StorageAreaEmployeeListChoiceController controller;

    public StorageAreaEmployeeListChoiceDialog(Window owner, List<Warehouse> warehouses, Employee employee) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("storagearea.storageareasemployeechoice"));

        controller = loader.getController();

        // The warehouses and the employee reach the controller only when this task runs, and init
        // comes before refreshContent.
        Platform.runLater(() -> {
            controller.init(this, warehouses, employee);
            controller.refreshContent();
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/storageareasemployeechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Delegates to the controller; the result reflects its state at the moment of the call.
     */
    public List<StorageArea> getStorageAreas() {
        return controller.getStorageAreas();
    }

}
