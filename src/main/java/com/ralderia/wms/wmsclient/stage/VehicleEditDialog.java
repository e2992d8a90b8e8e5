/*
 * Fixed-size edit dialog for a Vehicle: the constructor passes the vehicle to the controller, then
 * defers controller init to the JavaFX thread so it runs after construction completes; canBeClosed
 * defers to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.wmsclient.controller.VehicleEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class VehicleEditDialog extends AbstractEditDialog {

    /**
     * Window size handed to the superclass; setResizable(false) keeps it fixed.
     */
    private static double WIDTH = 450;
    private static double HEIGHT = 340;

    private Vehicle vehicle;
    private final VehicleEditController controller;

    public VehicleEditDialog(Window owner, Vehicle vehicle) {
        super(owner, WIDTH, HEIGHT);
        this.vehicle = vehicle;
        setResizable(false);
        controller = loader.getController();
        controller.setVehicle(vehicle);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/vehicleedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
