/*
 * Resizable 900x720 dialog for a correction invoice that hands the operation type and the invoice
 * to its controller, queues init, and delegates the close decision to it.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.CorrectionDocorderinvoiceEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class CorrectionDocorderinvoiceEditDialog extends AbstractEditDialog {

    private static double WIDTH = 900;
    private static double HEIGHT = 720;

    private final CorrectionDocorderinvoiceEditController controller;
    private CorrectionDocOrderInvoice correctionDocOrderInvoice;

    public CorrectionDocorderinvoiceEditDialog(Window owner, CorrectionDocOrderInvoice correctionDocOrderInvoice, int operationType) {
        super(owner, WIDTH, HEIGHT, true);

        this.correctionDocOrderInvoice = correctionDocOrderInvoice;
        controller = loader.getController();
        controller.setOperationType(operationType);
        controller.setCorrectionDocOrderInvoice(correctionDocOrderInvoice);
        // Deferred so init runs after construction, with the operation type and invoice already
        // set.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/correctiondocorderinvoiceedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
