/*
 * Shows a fixed-size dialog for editing an SPType. The type is set on the layout's controller,
 * init is deferred to the FX thread, and closing is left to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.wmsclient.controller.SPTypeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class SPTypeEditDialog extends AbstractEditDialog {

    private static double WIDTH = 580.0;
    private static double HEIGHT = 350.0;

    private final SPTypeEditController controller;
    private SPType sptype;

    public SPTypeEditDialog(Window owner, SPType sptype) {
        super(owner, WIDTH, HEIGHT);
        this.sptype = sptype;
        setResizable(false);

        controller = loader.getController();
        // The type is set before init is queued, so init can use it.
        controller.setSPType(sptype);

        // Runs on the FX thread after the constructor has returned.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/sptypeedit.fxml";
    }


    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
