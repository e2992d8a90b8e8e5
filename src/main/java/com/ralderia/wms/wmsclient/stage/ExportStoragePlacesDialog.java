/*
 * Hosts the controller of exportstorageplaces.fxml in a fixed-size 380 by 240 window without
 * passing it any data. The controller is initialised later on the JavaFX thread and decides
 * whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ExportStoragePlacesController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ExportStoragePlacesDialog extends AbstractEditDialog {
    private static double WIDTH = 380f;
    private static double HEIGHT = 240f;
    private final ExportStoragePlacesController controller;

    public ExportStoragePlacesDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        controller = (ExportStoragePlacesController) loader.getController();
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/exportstorageplaces.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
