/*
 * Non-resizable 670×310 editor for an OrderItem using the expense layout. It follows the
 * order-item dialog's flow, but only the document's item list and the read-only flag go to the
 * controller before its deferred init.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.wmsclient.controller.OrderItemExpenseEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class OrderItemExpenseEditDialog extends AbstractEditDialog {
    private static double WIDTH = 670.0;
    private static double HEIGHT = 310.0;
    private final OrderItemExpenseEditController controller;
    private OrderItem item;
    
    public OrderItemExpenseEditDialog(Window owner, OrderItem item, List<OrderItem> docOrderItemsList, boolean disable) {
        super(owner, WIDTH, HEIGHT);
        this.item = item;
        // Null input marks creation of a new item through the inherited newObjectCreated flag.
        if (item == null) {
            newObjectCreated = true;
        }
        setResizable(false);
        controller = (OrderItemExpenseEditController) loader.getController();
        controller.setDocOrderItemsList(docOrderItemsList);
        controller.setDisable(disable);
        // init is queued on the JavaFX thread, so the setters above are in place before it runs
        // and the constructor returns first.
        Platform.runLater(() -> {
            controller.init(item, this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/orderitemexpenseedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
    public OrderItem getItem() {
        return controller.getItem();
    }
}
