/*
 * Opens the window for customizing the gathering parameters of a storage area, using the same
 * title key as the per-entry customization dialogs. The storage area goes to the controller before
 * init, and both calls sit in one Platform.runLater block that runs after construction. Unlike the
 * choice dialogs, no refreshContent call follows.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AreaAddGatheringParamsController;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;

import javafx.application.Platform;
import javafx.stage.Window;

public class AreaAddGatheringParamsDialog extends AbstractEditDialog {
    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private AreaAddGatheringParamsController controller;
    private ClientStorageArea storageArea;

    public AreaAddGatheringParamsDialog(Window owner, ClientStorageArea storageArea) {
        super(owner, WIDTH, HEIGHT, true);

        setMainTitleText(Translation.translate("storagearea.addgathering.customize"));

        controller = loader.getController();

        Platform.runLater(()-> {
            controller.setStorageArea(storageArea);
            controller.init(this);
        });

        this.storageArea = storageArea;

    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/areaaddgatheringparams.fxml";
    }

    @Override
    public boolean canBeClosed() {
        // Close permission comes from the controller alone.
        return controller.canBeClosed();
    }

}
