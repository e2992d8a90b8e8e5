/*
 * Shows a fixed-size 900 by 700 editor for an intrawarehouse document order, driven by the
 * controller of docorderintrawarehouseedit.fxml. The operation type and the order are pushed into
 * the controller before init runs, and the window closes only when the controller agrees.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.controller.DocOrderIntrawarehouseEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderIntrawarehouseEditDialog extends AbstractEditDialog {
    private static double WIDTH = 900f;
    private static double HEIGHT = 700f;
    private final DocOrderIntrawarehouseEditController controller;
    private DocOrder docOrder;

    public DocOrderIntrawarehouseEditDialog(Window owner,
                                            DocOrder docOrder,
                                            int operationType) {
        super(owner, WIDTH, HEIGHT);
        this.docOrder = docOrder;
        setResizable(false);
        controller = (DocOrderIntrawarehouseEditController) loader.getController();
        controller.setOperationType(operationType);
        controller.setDocOrder(docOrder);
        // runLater queues init on the JavaFX application thread after the constructor returns, so
        // both setters above have already been applied when it runs.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docorderintrawarehouseedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
