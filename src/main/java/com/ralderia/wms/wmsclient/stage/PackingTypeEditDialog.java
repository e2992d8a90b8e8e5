/*
 * Non-resizable 470×290 editor for a PackingType, following the same pattern. It sets the object
 * on the loaded controller, queues init on the JavaFX thread, and leaves the close decision to the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.wmsclient.controller.PackingTypeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PackingTypeEditDialog extends AbstractEditDialog {
    private static double WIDTH = 470.0;
    private static double HEIGHT = 290.0;
    private final PackingTypeEditController controller;
    private PackingType packingType;
    
    public PackingTypeEditDialog(Window owner, PackingType packingType) {
        super(owner, WIDTH, HEIGHT);
        this.packingType = packingType;
        setResizable(false);
        controller = (PackingTypeEditController) loader.getController();
        controller.setPackingType(packingType);
        // Deferred with runLater, so setPackingType above is already applied when init runs.
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/packingtypeedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
