/*
 * Fixed-size 670x340 dialog for an inventory control-list item. It passes the order, assignment,
 * item and defect flag to the controller, then queues init. A null item flags creation of a new
 * object. The resulting item is read from the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.controller.ControlListItemInventoryEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ControlListItemInventoryEditDialog extends AbstractEditDialog {
    private static double WIDTH = 670;
    private static double HEIGHT = 340;
    private final ControlListItemInventoryEditController controller;
    private ControlListItem item;

    public ControlListItemInventoryEditDialog(Window owner, ControlListItem item, Assignment assignment, DocOrder order, boolean defect) {
        super(owner, WIDTH, HEIGHT);

        this.item = item;

        // Flags creation mode when no item is given; callers check it with isNewObjectCreated.
        if (item == null)
            newObjectCreated = true;

        setResizable(false);
        controller = loader.getController();
        controller.setDocOrder(order);
        controller.setAssignment(assignment);
        controller.setItem(item);
        controller.setDefect(defect);
        // Queued after all setters, so init runs with the order, assignment, item and defect flag
        // in place.
        Platform.runLater(() -> controller.init(item, this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/controllistiteminventoryedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Comes from the controller, so it reflects a newly created item as well as an edited one.
     */
    public ControlListItem getItem() {
        return controller.getItem();
    }

}
