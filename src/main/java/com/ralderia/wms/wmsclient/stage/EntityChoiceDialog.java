/*
 * Opens a fixed-size window for choosing an Entity from its FXML layout, and getSelectedEntity
 * returns the choice. The controller is initialized with this dialog and then refreshed, both
 * deferred with Platform.runLater until the constructor has finished.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.EntityChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class EntityChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private EntityChoiceController controller;

    public EntityChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);

        setResizable(false);

        setMainTitleText(Translation.translate("entity.choice"));

        controller = loader.getController();
        Platform.runLater(()-> {
            controller.init(this);
            controller.refreshContent();
        });

    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/entitychoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Reads the selection from the controller at call time instead of caching it on the dialog.
     */
    public Entity getSelectedEntity() {
        return controller.getSelectedEntity();
    }
}
