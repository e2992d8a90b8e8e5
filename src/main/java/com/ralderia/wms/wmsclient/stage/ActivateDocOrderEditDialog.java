/*
 * Resizable 900x740 dialog on the order-activation layout that hands its controller the operation
 * type and the order, and lets that controller decide whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.controller.ActivateDocOrderEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ActivateDocOrderEditDialog extends AbstractEditDialog {
    private static double WIDTH = 900;
    private static double HEIGHT = 740;
    private final ActivateDocOrderEditController controller;
    private DocOrder docOrder;

    public ActivateDocOrderEditDialog(Window owner, DocOrder docOrder, int operationType) {
        super(owner, WIDTH, HEIGHT, true);

        this.docOrder = docOrder;
        controller = loader.getController();
        controller.setOperationType(operationType);
        controller.setDocOrder(docOrder);
        // Deferred with runLater so init runs after the constructor has finished building the
        // stage. The two setters above must run before it.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/activatedocorderedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
