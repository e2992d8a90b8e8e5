/*
 * Resizable 900x720 dialog for a correction invoice. It passes the operation type, the correction
 * invoice and a flag allowing corrections to the controller, queues the controller's init, and
 * exposes the controller to callers. Closing is allowed only when the controller agrees.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.CorrectionDocorderinvoiceCorrectionController;

import javafx.application.Platform;
import javafx.stage.Window;

public class CorrectionDocorderinvoiceCorrectionDialog extends AbstractEditDialog {

    private static double WIDTH = 900;
    private static double HEIGHT = 720;

    private final CorrectionDocorderinvoiceCorrectionController controller;
    private CorrectionDocOrderInvoice correctionDocOrderInvoice;

    public CorrectionDocorderinvoiceCorrectionDialog(Window owner, CorrectionDocOrderInvoice correctionDocOrderInvoice, int operationType, boolean allowCorrection) {
        super(owner, WIDTH, HEIGHT, true);

        this.correctionDocOrderInvoice = correctionDocOrderInvoice;
        controller = loader.getController();
        controller.setOperationType(operationType);
        controller.setCorrectionDocOrderInvoice(correctionDocOrderInvoice);
        // All three values are set before init is queued, so the controller sees them when it
        // initialises.
        controller.setAllowCorrection(allowCorrection);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/correctiondocorderinvoicecorrection.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Returns the controller the loader created, so callers can use it directly beyond the
     * dialog's own methods.
     */
    public CorrectionDocorderinvoiceCorrectionController getController() {
        return controller;
    }

}
