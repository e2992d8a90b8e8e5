/*
 * Shows a fixed-size dialog for picking one retail warehouse. The controller is initialised with
 * an optional type filter, then loads its content, and the chosen warehouse is read back from the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.RetailWarehouseChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class RetailWarehouseChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 1020.0;
    private static double HEIGHT = 690.0;

    private RetailWarehouseChoiceController controller;

    public RetailWarehouseChoiceDialog(Window owner) {
        // Passes a null type, so the search is not limited to any type.
        this(owner, null);
    }

    /**
     * A non-null type limits every search to retail warehouses of that type.
     */
    public RetailWarehouseChoiceDialog(Window owner, Integer type) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("retailwarehouse.choice"));

        controller = loader.getController();
        // Both calls run later on the FX thread; init receives the dialog and type before
        // refreshContent fills the list.
        Platform.runLater(() -> {
            controller.init(this, type);
            controller.refreshContent();
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/retailwarehousechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Returns what the controller currently holds as selected, so read it after the user has
     * finished with the dialog.
     */
    public RetailWarehouse getSelectedRetailWarehouse() {
        return controller.getSelectedRetailWarehouse();
    }

}
