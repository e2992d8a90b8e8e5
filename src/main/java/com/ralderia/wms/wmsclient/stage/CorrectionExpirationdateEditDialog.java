/*
 * Builds a non-resizable dialog around an EntityItem and leaves all form logic to the controller
 * taken from the inherited loader. The constructor defers controller.init to the JavaFX thread,
 * and both the close check and the resulting item are read back from that controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.wmsclient.controller.CorrectionExpirationdateEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class CorrectionExpirationdateEditDialog extends AbstractEditDialog {

    /**
     * Static so the sizes can be passed to super() before any instance field exists.
     */
    private static double WIDTH = 600;
    private static double HEIGHT = 390;

    private final CorrectionExpirationdateEditController controller;
    private EntityItem entityItem;

    public CorrectionExpirationdateEditDialog(Window owner,
                                  EntityItem entityItem){
        super(owner, WIDTH, HEIGHT);
        this.entityItem = entityItem;

        setResizable(false);

        controller = loader.getController();

        // runLater runs init after this constructor has returned, so the controller receives a
        // fully built dialog rather than one still being constructed.
        Platform.runLater(() -> {
            controller.init(entityItem, this);
        });

    }


    protected String getFxmlPath() {
        return "/fxml/correctionexpirationdateedit.fxml";
    }


    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


    /**
     * Reads the item from the controller rather than from the entityItem field stored here.
     */
    public EntityItem getEntityItem(){
        return controller.getEntityItem();
    }
}
