/*
 * Non-resizable 420×220 editor for a PickListTareItem, with the same flow as the pick-list item
 * dialog. The read-only flag is set first, the item is passed to a deferred init, and the edited
 * item is fetched from the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.wmsclient.controller.PickListTareItemEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PickListTareItemEditDialog extends AbstractEditDialog {
    private static double WIDTH = 420.0;
    private static double HEIGHT = 220.0;
    private final PickListTareItemEditController controller;
    private PickListTareItem item;
    
    public PickListTareItemEditDialog(Window owner, PickListTareItem item, boolean disable) {
        super(owner, WIDTH, HEIGHT);
        this.item = item;
        // With no item given, the dialog is flagged as creating a new one.
        if (item == null) {
            newObjectCreated = true;
        }
        setResizable(false);
        controller = (PickListTareItemEditController) loader.getController();
        controller.setDisable(disable);
        Platform.runLater(() -> {
            controller.init(item, this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/picklisttareitemedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
    /**
     * Reads the item from the controller rather than from the stored field.
     */
    public PickListTareItem getItem() {
        return controller.getItem();
    }
}
