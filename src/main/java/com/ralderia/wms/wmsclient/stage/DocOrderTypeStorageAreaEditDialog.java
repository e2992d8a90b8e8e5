/*
 * Shows a fixed-size 400 by 270 editor for a DocOrderTypeStorageArea, driven by the controller of
 * docordertypestorageareaedit.fxml. The record is handed to the controller before its deferred
 * init, and the window closes only when the controller's canBeClosed agrees.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.wmsclient.controller.DocOrderTypeStorageAreaEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderTypeStorageAreaEditDialog extends AbstractEditDialog {
    private static double WIDTH = 400f;
    private static double HEIGHT = 270f;
    private final DocOrderTypeStorageAreaEditController controller;
    private DocOrderTypeStorageArea dotsa;

    public DocOrderTypeStorageAreaEditDialog(Window owner, DocOrderTypeStorageArea dotsa) {
        super(owner, WIDTH, HEIGHT);
        this.dotsa = dotsa;
        setResizable(false);
        controller = (DocOrderTypeStorageAreaEditController) loader.getController();
        controller.setDocOrderTypeStorageArea(dotsa);
        // runLater defers init until the constructor has finished, so init receives a fully
        // constructed dialog.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docordertypestorageareaedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
