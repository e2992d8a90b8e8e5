/*
 * Opens a dialog to customize one AddGatheringRetailWarehouse entry, using the same title key as
 * the counterparty customization dialog. Its controller gets the entry and this dialog in a
 * deferred init call, and it alone decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.AddGatheringRetailWarehouse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AddGatheringRetailWarehouseEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class AddGatheringRetailWarehouseEditDialog extends AbstractEditDialog {
    private static double WIDTH = 600;
    private static double HEIGHT = 270;

    private AddGatheringRetailWarehouseEditController controller;
    private AddGatheringRetailWarehouse addGatheringRetailWarehouse;

    public AddGatheringRetailWarehouseEditDialog(Window owner, AddGatheringRetailWarehouse addGatheringRetailWarehouse) {
        super(owner, WIDTH, HEIGHT, true);

        setMainTitleText(Translation.translate("storagearea.addgathering.customize"));

        controller = loader.getController();
        // Platform.runLater postpones init until the constructor has returned and the field below
        // has been assigned.
        Platform.runLater(()-> controller.init(addGatheringRetailWarehouse, this));
        this.addGatheringRetailWarehouse = addGatheringRetailWarehouse;

    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/addgatheringretailwarehouseedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
