/*
 * Warehouse choice dialog for an employee: the constructor sets a translated title and, later on
 * the JavaFX thread, initialises the controller with the affiliates and employee and refreshes its
 * content. The chosen list is read back through getWarehouses.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.WarehouseEmployeeListChoiceController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class WarehouseEmployeeListChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private WarehouseEmployeeListChoiceController controller;

    public WarehouseEmployeeListChoiceDialog(Window owner, List<Affiliate> affiliates, Employee employee) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        this.setMainTitleText(Translation.translate("warehouse.warehousesemployeechoice"));

        controller = loader.getController();

        // Unlike the edit dialogs, the affiliates and employee go to init directly rather than
        // through setters, and refreshContent follows init in the same runnable.
        Platform.runLater(() -> {
            controller.init(this, affiliates, employee);
            controller.refreshContent();
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/warehousesemployeechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    public List<Warehouse> getWarehouses() {
        return controller.getWarehouses();
    }

}
