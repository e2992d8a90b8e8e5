/*
 * Shows a fixed-size 430 by 225 editor for one Entity of a document order, driven by the
 * controller of docorderentityedit.fxml. The constructor passes the order's entity list and the
 * disable flag to the controller, then defers init to the JavaFX thread. Callers read the result
 * through getEntity.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.wmsclient.controller.DocOrderEntityEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderEntityEditDialog extends AbstractEditDialog {
    private static double WIDTH = 430f;
    private static double HEIGHT = 225f;
    private final Entity entity;
    private final DocOrderEntityEditController controller;

    public DocOrderEntityEditDialog(Window owner,
                                    Entity entity,
                                    List<Entity> docOrderEntitiesList,
                                    boolean disable) {
        super(owner, WIDTH, HEIGHT);
        this.entity = entity;
        // A null entity means a new one is being created, so the inherited newObjectCreated flag
        // is raised.
        if (entity == null)
            newObjectCreated = true;
        setResizable(false);
        controller = (DocOrderEntityEditController) loader.getController();
        controller.setDocOrderEntitiesList(docOrderEntitiesList);
        controller.setDisable(disable);
        Platform.runLater(() -> controller.init(entity, this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docorderentityedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    public Entity getEntity() {
        return controller.getEntity();
    }
}
