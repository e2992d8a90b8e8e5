/*
 * Builds a non-resizable dialog around an EntityItem and leaves all form work to the controller
 * from the inherited loader. init is deferred to the JavaFX thread, and both the close check and
 * the resulting item come from the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.wmsclient.controller.CorrectionQualityEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class CorrectionQualityEditDialog extends AbstractEditDialog {

    private static double WIDTH = 650;
    private static double HEIGHT = 360;

    private final CorrectionQualityEditController controller;
    private EntityItem entityItem;

    public CorrectionQualityEditDialog(Window owner,
                                              EntityItem entityItem){
        super(owner, WIDTH, HEIGHT);
        this.entityItem = entityItem;

        setResizable(false);

        controller = loader.getController();

        // Deferred so init gets the dialog only after this constructor has finished.
        Platform.runLater(() -> {
            controller.init(entityItem, this);
        });

    }


    protected String getFxmlPath() {
        return "/fxml/correctionqualityedit.fxml";
    }


    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


    /**
     * Answers from the controller, not from the entityItem field kept here.
     */
    public EntityItem getEntityItem(){
        return controller.getEntityItem();
    }
}
