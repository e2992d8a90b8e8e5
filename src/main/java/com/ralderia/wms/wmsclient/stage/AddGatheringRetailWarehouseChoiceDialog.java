/*
 * Opens a fixed-size window for choosing AddGatheringRetailWarehouse entries for a storage area,
 * loaded from its FXML layout. After the constructor returns, Platform.runLater hands the storage
 * area to the controller, initializes it with this dialog and a null second argument, and then
 * refreshes it. The dialog seeds its list from the storage area and exposes it through a getter
 * and setter.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.AddGatheringRetailWarehouse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AddGatheringRetailWarehouseChoiceController;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class AddGatheringRetailWarehouseChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private AddGatheringRetailWarehouseChoiceController controller;

    private List<AddGatheringRetailWarehouse> addGatheringRetailWarehouses;
    private ClientStorageArea storageArea;

    public AddGatheringRetailWarehouseChoiceDialog(Window owner, ClientStorageArea storageArea) {
        super(owner, WIDTH, HEIGHT);

        setResizable(false);

        setMainTitleText(Translation.translate("retailwarehouse.choice"));

        controller = loader.getController();

        Platform.runLater(() -> {
            controller.setStorageArea(storageArea);
            // Each time the dialog opens, setStorageArea comes before init and refreshContent
            // comes last.
            controller.init(this, null);
            controller.refreshContent();
        });

        this.storageArea = storageArea;
        // The list is taken once at construction; the setter replaces only this field and does not
        // write back to the storage area.
        this.addGatheringRetailWarehouses = storageArea.getAddGatheringRetailWarehouses();

    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/addgatheringretailwarehousechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {

        return controller.canBeClosed();
    }

    public List<AddGatheringRetailWarehouse> getAddGatheringRetailWarehouses() {
        return addGatheringRetailWarehouses;
    }

    public void setAddGatheringRetailWarehouses(List<AddGatheringRetailWarehouse> addGatheringRetailWarehouses) {
        this.addGatheringRetailWarehouses = addGatheringRetailWarehouses;
    }

}
