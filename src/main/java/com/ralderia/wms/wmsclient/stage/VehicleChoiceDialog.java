/*
 * Vehicle picker: the constructor sets a translated title, takes the controller from the loader
 * and queues init followed by refreshContent on the JavaFX thread; the chosen vehicle is then read
 * through getSelectedVehicle.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.VehicleChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class VehicleChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private VehicleChoiceController controller;

    public VehicleChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        this.setMainTitleText(Translation.translate("vehicle.choice"));

        controller = loader.getController();

        // Both calls share one runnable, so refreshContent always runs right after init.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/vehiclechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Delegates on each call, so the answer is whatever the controller holds at that moment.
     */
    public Vehicle getSelectedVehicle() {
        return controller.getSelectedVehicle();
    }

}
