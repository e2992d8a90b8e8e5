/*
 * Fixed-size 670x320 dialog for a control-list item. It passes the assignment, task, order item
 * list, item and disable flag to the controller, then queues init with the item. A null item marks
 * the dialog as creating a new object. The edited or created item is read back from the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.wmsclient.controller.ControlListItemEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class ControlListItemEditDialog extends AbstractEditDialog {
    private static double WIDTH = 670;
    private static double HEIGHT = 320;
    private final ControlListItemEditController controller;
    private ControlListItem item;

    public ControlListItemEditDialog(Window owner, ControlListItem item, Assignment assignment, Task task, List<TaskOrderItem> taskOrderItemList, boolean disable) {
        super(owner, WIDTH, HEIGHT);

        this.item = item;

        // A null item means the dialog creates one, and isNewObjectCreated reports true to the
        // caller.
        if (item == null)
            newObjectCreated = true;

        setResizable(false);
        controller = loader.getController();
        controller.setAssignment(assignment);
        controller.setTask(task);
        controller.setTaskOrderItemList(taskOrderItemList);
        controller.setItem(item);
        controller.setDisable(disable);
        // init also receives the item directly; it may be null when a new item is being created.
        Platform.runLater(() -> controller.init(item, this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/controllistitemedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Reads the item from the controller rather than the stored field, so an item created in the
     * dialog is returned too.
     */
    public ControlListItem getItem() {
        return controller.getItem();
    }

}
