/*
 * Opens a non-resizable 500 by 220 dialog from the importproductsselectionaddresses layout. Its
 * controller, taken from the loader, is initialized with this dialog later on the JavaFX
 * application thread and alone decides whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportProductsSelectionAddressesController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportProductsSelectionAddressesDialog extends AbstractEditDialog {
    private static double WIDTH = 500;
    private static double HEIGHT = 220;

    private final ImportProductsSelectionAddressesController controller;

    public ImportProductsSelectionAddressesDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);

        setResizable(false);

        controller = loader.getController();
        // Deferred so that init sees this dialog after its constructor has completed.
        Platform.runLater(()-> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/importproductsselectionaddresses.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
