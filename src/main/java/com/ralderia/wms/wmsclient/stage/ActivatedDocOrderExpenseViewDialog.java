/*
 * Resizable 900x650 view dialog that hands an invoice to its controller, queues the controller's
 * init, and exposes that controller to callers.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.ActivatedDocOrderExpenseViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ActivatedDocOrderExpenseViewDialog extends AbstractEditDialog {

    private static double WIDTH = 900;
    private static double HEIGHT = 650;

    private final ActivatedDocOrderExpenseViewController controller;
    private DocOrderInvoice invoice;

    public ActivatedDocOrderExpenseViewDialog(Window owner, DocOrderInvoice invoice) {
        super(owner, WIDTH, HEIGHT, true);

        this.invoice = invoice;
        controller = loader.getController();
        controller.setDocOrderInvoice(invoice);
        // Runs later on the FX thread, after construction, with the invoice already set.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/activateddocorderexpenseview.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Returns the controller the FXML loader created for this dialog, so callers can reach it
     * beyond the dialog's own methods.
     */
    public ActivatedDocOrderExpenseViewController getController() {
        return controller;
    }

}
