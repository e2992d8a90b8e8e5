/*
 * Fixed-size edit dialog for a Warehouse: the constructor passes the warehouse to the controller
 * and queues controller init on the JavaFX thread, and the controller alone decides whether the
 * dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.controller.WarehouseEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class WarehouseEditDialog extends AbstractEditDialog {

    private static double WIDTH = 520;
    private static double HEIGHT = 620;

    private Warehouse warehouse;
    private final WarehouseEditController controller;

    public WarehouseEditDialog(Window owner, Warehouse warehouse) {
        super(owner, WIDTH, HEIGHT);
        this.warehouse = warehouse;
        setResizable(false);
        controller = loader.getController();
        controller.setWarehouse(warehouse);
        // Deferred with runLater, so init runs after this constructor has returned.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/warehouseedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
