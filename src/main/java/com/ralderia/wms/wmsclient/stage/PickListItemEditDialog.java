/*
 * Non-resizable 680×340 editor for a PickListItem. Only the read-only flag is set on the
 * controller up front. The item itself goes to the controller's init, queued on the JavaFX thread,
 * and getItem reads the controller's version back.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.wmsclient.controller.PickListItemEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PickListItemEditDialog extends AbstractEditDialog {
    private static double WIDTH = 680.0;
    private static double HEIGHT = 340.0;
    private final PickListItemEditController controller;
    private PickListItem item;
    
    public PickListItemEditDialog(Window owner, PickListItem item, boolean disable) {
        super(owner, WIDTH, HEIGHT);
        this.item = item;
        // Null input means a new item, and the inherited flag records this.
        if (item == null) {
            newObjectCreated = true;
        }
        setResizable(false);
        controller = (PickListItemEditController) loader.getController();
        controller.setDisable(disable);
        Platform.runLater(() -> {
            controller.init(item, this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/picklistitemedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
    public PickListItem getItem() {
        return controller.getItem();
    }
}
