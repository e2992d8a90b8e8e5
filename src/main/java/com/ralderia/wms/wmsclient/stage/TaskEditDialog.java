/*
 * Task editing dialog built around a DocOrderInvoice: the constructor hands the controller the
 * invoice, the step range and the product-weighing flag, then queues controller init on the JavaFX
 * thread. It uses the superclass constructor with an extra true argument, does not call
 * setResizable(false), and exposes its controller to callers.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.TaskEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class TaskEditDialog extends AbstractEditDialog {

    private static double WIDTH = 900;
    private static double HEIGHT = 650;

    private final TaskEditController controller;
    private DocOrderInvoice invoice;

    public TaskEditDialog(Window owner, DocOrderInvoice invoice, int stepFrom, int stepCount, boolean isProductWeighing) {
        super(owner, WIDTH, HEIGHT, true);
        this.invoice = invoice;
        controller = loader.getController();
        controller.setDocOrderInvoice(invoice);
        controller.setStepsParams(stepFrom, stepCount);
        controller.setIsProductWeighing(isProductWeighing);
        // runLater defers init until after the constructor returns, so all three setters above
        // have already run by then.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/taskedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    public TaskEditController getController() {
        return controller;
    }

}
