/*
 * Non-resizable 600×260 editor for one OrderItem of a document. It passes the document's item and
 * entity lists, an operation-type code and a read-only flag to the controller. It then defers the
 * controller's init until the constructor finishes, and exposes the edited item through the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.wmsclient.controller.OrderItemEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class OrderItemEditDialog extends AbstractEditDialog {
    private static double WIDTH = 600.0;
    private static double HEIGHT = 260.0;
    private final OrderItemEditController controller;
    private OrderItem item;
    
    public OrderItemEditDialog(Window owner, OrderItem item, List<OrderItem> docOrderItemsList, List<Entity> docOrderEntitiesList, int operationType, boolean disable) {
        super(owner, WIDTH, HEIGHT);
        this.item = item;
        // A null item means a new item is being created, and the inherited flag records that case.
        if (item == null) {
            newObjectCreated = true;
        }
        setResizable(false);
        controller = (OrderItemEditController) loader.getController();
        controller.setDocOrderItemsList(docOrderItemsList);
        controller.setDocOrderEntitiesList(docOrderEntitiesList);
        controller.setOperationType(operationType);
        controller.setDisable(disable);
        Platform.runLater(() -> {
            controller.init(item, this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/orderitemedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
    /**
     * Returns the controller's item rather than the stored field, so it reflects what the
     * controller holds after editing.
     */
    public OrderItem getItem() {
        return controller.getItem();
    }
}
