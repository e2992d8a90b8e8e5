package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.StoragePlaceListForWarehouseChoiceController;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;

import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class StoragePlaceListForWarehouseChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 920.0;
    private static double HEIGHT = 600.0;

    private final StoragePlaceListForWarehouseChoiceController controller;

    /**
     * Given areas are offered as they are; without them the areas of the warehouse are loaded.
     */
    public StoragePlaceListForWarehouseChoiceDialog(Window stage,
            UUID warehouseId, List<ClientStorageArea> areas, List<StoragePlace> places) {
        super(stage, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("storageplace.list.choice"));

        controller = loader.getController();

        // warehouseId, areas and places reach the controller only when this task runs. init comes
        // first, then refreshContent.
        Platform.runLater(() -> {
            controller.init(this, warehouseId, areas, places);
            controller.refreshContent();
        });
    }

    /**
     * Until the queued task runs, this reflects the controller before init.
     */
    public List<StoragePlace> getPlaces() {
        return controller.getPlaces();
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/storageplacelistchoice.fxml";
    }

    /**
     * Always closable; the controller is not consulted.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

}
