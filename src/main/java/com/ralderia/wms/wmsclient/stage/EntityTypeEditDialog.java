/*
 * Shows a fixed-size 440 by 360 editor for one EntityType through the controller of
 * entitytypeedit.fxml. The type is set on the controller before init, which is queued to run later
 * on the JavaFX thread, and the controller's canBeClosed decides whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.wmsclient.controller.EntityTypeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class EntityTypeEditDialog extends AbstractEditDialog {
    private static double WIDTH = 440f;
    private static double HEIGHT = 360f;
    private final EntityTypeEditController controller;
    private EntityType entityType;

    public EntityTypeEditDialog(Window owner, EntityType entityType) {
        super(owner, WIDTH, HEIGHT);
        this.entityType = entityType;
        setResizable(false);
        controller = (EntityTypeEditController) loader.getController();
        controller.setEntityType(entityType);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/entitytypeedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
