/*
 * Resizable 900x720 dialog on the intrawarehouse activation layout that passes the operation type
 * and the order to its controller and defers the close decision to it.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.controller.ActivateDocOrderIntrawarehouseEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ActivateDocOrderIntrawarehouseEditDialog extends AbstractEditDialog {
    private static double WIDTH = 900;
    private static double HEIGHT = 720;
    private final ActivateDocOrderIntrawarehouseEditController controller;
    private DocOrder docOrder;

    public ActivateDocOrderIntrawarehouseEditDialog(Window owner, DocOrder docOrder, int operationType) {
        // WIDTH and HEIGHT are static, so they can be passed to super before this instance exists.
        super(owner, WIDTH, HEIGHT, true);

        this.docOrder = docOrder;
        controller = loader.getController();
        controller.setOperationType(operationType);
        controller.setDocOrder(docOrder);
        // Queued so init sees the operation type and order already set and a fully built dialog.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/activatedocorderintrawarehouseedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
