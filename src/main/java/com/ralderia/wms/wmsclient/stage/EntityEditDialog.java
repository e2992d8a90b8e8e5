/*
 * Shows a fixed-size 430 by 245 editor for one Entity through the controller of entityedit.fxml.
 * The entity is set on the controller before init, which is queued on the JavaFX thread, and the
 * controller decides whether closing is allowed.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.wmsclient.controller.EntityEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class EntityEditDialog extends AbstractEditDialog {
    private static double WIDTH = 430f;
    private static double HEIGHT = 245f;
    private final Entity entity;
    private final EntityEditController controller;

    public EntityEditDialog(Window owner, Entity entity) {
        super(owner, WIDTH, HEIGHT);
        this.entity = entity;
        setResizable(false);
        controller = (EntityEditController) loader.getController();
        controller.setEntity(this.entity);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/entityedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
