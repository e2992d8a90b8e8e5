/*
 * Opens a small, non-resizable dialog from the exportproductselectionaddresses layout, with no
 * title set here. Its controller is initialized through Platform.runLater after construction and
 * decides whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ExportProductsSelectionAddressesController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ExportProductsSelectionAddressesDialog extends AbstractEditDialog {
    private static double WIDTH = 380;
    private static double HEIGHT = 200;

    private final ExportProductsSelectionAddressesController controller;

    public ExportProductsSelectionAddressesDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);

        setResizable(false);

        controller = loader.getController();
        // This runs after the constructor, once the final controller field has been assigned.
        Platform.runLater(()-> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/exportproductselectionaddresses.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
