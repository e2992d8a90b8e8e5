package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.StoragePlaceListForWarehouseChoiceController;

import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Stage;

public class StoragePlaceListForWarehouseChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 920.0;
    private static double HEIGHT = 600.0;

    private final StoragePlaceListForWarehouseChoiceController controller;

    /**
     * Takes a Stage, which is a Window, so it can be passed to the superclass constructor.
     */
    public StoragePlaceListForWarehouseChoiceDialog(Stage stage,
            UUID warehouseId, List<StoragePlace> places) {
        super(stage, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("storageplace.list.choice"));

        controller = loader.getController();

        // warehouseId and places reach the controller only when this task runs. init comes first,
        // then refreshContent.
        Platform.runLater(() -> {
            controller.init(this, warehouseId, places);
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
