/*
 * Edit dialog for a TareType: the constructor takes the controller from the superclass loader,
 * hands it the tare type, then queues controller init on the JavaFX thread, and the controller
 * decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.wmsclient.controller.TareTypeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class TareTypeEditDialog extends AbstractEditDialog {

    /**
     * Window size passed to the superclass; setResizable(false) below keeps it fixed.
     */
    private static double WIDTH = 350;
    private static double HEIGHT = 340;

    private TareType tareType;
    private final TareTypeEditController controller;

    public TareTypeEditDialog(Window owner, TareType tareType) {
        super(owner, WIDTH, HEIGHT);
        this.tareType = tareType;
        setResizable(false);
        controller = loader.getController();
        controller.setTareType(tareType);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taretypeedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
