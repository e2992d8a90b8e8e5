/*
 * Fixed-size 670x320 dialog for an expense-side control-list item. It sets the assignment, item,
 * defect flag and detail-parent flag on the controller, then queues init. A null item marks
 * creation of a new object. getItem returns the controller's item.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.wmsclient.controller.ControlListItemExpenseEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ControlListItemExpenseEditDialog extends AbstractEditDialog {
    private static double WIDTH = 670;
    private static double HEIGHT = 320;
    private final ControlListItemExpenseEditController controller;
    private ControlListItem item;

    public ControlListItemExpenseEditDialog(Window owner, ControlListItem item, Assignment assignment, boolean defect, boolean detailParent) {
        super(owner, WIDTH, HEIGHT);

        this.item = item;

        // Null means no existing item, so the caller can tell through isNewObjectCreated that one
        // was created.
        if (item == null)
            newObjectCreated = true;

        setResizable(false);
        controller = loader.getController();
        controller.setAssignment(assignment);
        controller.setItem(item);
        controller.setDefect(defect);
        controller.setDetailParent(detailParent);
        // All four setters run before init is queued, and the item is passed again directly.
        Platform.runLater(() -> controller.init(item, this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/controllistitemexpenseedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Returns whatever item the controller holds, including one it created when none was passed
     * in.
     */
    public ControlListItem getItem() {
        return controller.getItem();
    }

}
