/*
 * Non-resizable 280×190 editor for a PackingKind. The object goes to the controller from the
 * inherited loader, init is queued on the JavaFX thread, and closing is allowed only when the
 * controller agrees.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.PackingKind;
import com.ralderia.wms.wmsclient.controller.PackingKindEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PackingKindEditDialog extends AbstractEditDialog {
    private static double WIDTH = 280.0;
    private static double HEIGHT = 190.0;
    private final PackingKindEditController controller;
    private PackingKind packingKind;
    
    public PackingKindEditDialog(Window owner, PackingKind packingKind) {
        super(owner, WIDTH, HEIGHT);
        this.packingKind = packingKind;
        setResizable(false);
        controller = (PackingKindEditController) loader.getController();
        controller.setPackingKind(packingKind);
        // Queued so init runs after the constructor returns, with the packing kind already set.
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/packingkindedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
