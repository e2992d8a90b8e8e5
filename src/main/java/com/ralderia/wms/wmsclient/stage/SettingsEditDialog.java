/*
 * Shows the settings dialog through the four-argument base constructor. The controller is
 * initialised later on the FX thread, and it decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.SettingsController;

import javafx.application.Platform;
import javafx.stage.Window;

public class SettingsEditDialog extends AbstractEditDialog {

    private static double WIDTH = 350.0;
    private static double HEIGHT = 420.0;

    private final SettingsController controller;

    public SettingsEditDialog(Window owner) {
        // The extra true goes to the base constructor; no size lock is set here.
        super(owner, WIDTH, HEIGHT, true);

        controller = loader.getController();

        // Deferred until after construction, on the FX thread.
        Platform.runLater(() -> {
            controller.init(this);
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/settings.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
