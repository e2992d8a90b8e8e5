/*
 * Editor window for a Partner, sized 700×600, built with the base constructor's extra true
 * argument and without an explicit resizable setting. The partner goes to the controller before
 * init is queued on the JavaFX thread, and closing is left to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.wmsclient.controller.PartnerEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PartnerEditDialog extends AbstractEditDialog {
    private static double WIDTH = 700.0;
    private static double HEIGHT = 600.0;
    private final PartnerEditController controller;
    private Partner partner;
    
    public PartnerEditDialog(Window owner, Partner partner) {
        super(owner, WIDTH, HEIGHT, true);
        this.partner = partner;
        controller = (PartnerEditController) loader.getController();
        controller.setPartner(partner);
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/partneredit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
