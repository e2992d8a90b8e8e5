/*
 * Shows a fixed-size 350 by 190 editor for one OrderTare of a document order, driven by the
 * controller of docordertareedit.fxml. The controller gets the order's tare list and a disable
 * flag first. init receives the tare itself later on the JavaFX thread, and getOrderTare returns
 * the controller's result.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.wmsclient.controller.DocOrderTareEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderTareEditDialog extends AbstractEditDialog {
    private static double WIDTH = 350f;
    private static double HEIGHT = 190f;
    private final OrderTare orderTare;
    private final DocOrderTareEditController controller;

    public DocOrderTareEditDialog(Window owner,
                                  OrderTare orderTare,
                                  List<OrderTare> docOrderTareList,
                                  boolean disable) {
        super(owner, WIDTH, HEIGHT);
        this.orderTare = orderTare;
        // Passing null means a new tare is being created, which raises the inherited
        // newObjectCreated flag.
        if (orderTare == null)
            newObjectCreated = true;
        setResizable(false);
        controller = (DocOrderTareEditController) loader.getController();
        controller.setDocOrderTareList(docOrderTareList);
        controller.setDisable(disable);
        Platform.runLater(() -> controller.init(orderTare, this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docordertareedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    public OrderTare getOrderTare() {
        return controller.getOrderTare();
    }
}
