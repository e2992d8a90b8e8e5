/*
 * Displays one DocOrderInvoice in a 900 by 650 window. A flag tells the controller whether the
 * invoice comes from the archive. The invoice and the flag are set before the deferred init, and
 * closing depends on the controller's check.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.DocOrderInvoiceViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderInvoiceViewDialog extends AbstractEditDialog {
    private static double WIDTH = 900f;
    private static double HEIGHT = 650f;
    private final DocOrderInvoiceViewController controller;
    private DocOrderInvoice invoice;

    public DocOrderInvoiceViewDialog(Window owner,
                                     DocOrderInvoice invoice,
                                     boolean isArchive) {
        super(owner, WIDTH, HEIGHT, true);
        this.invoice = invoice;
        controller = (DocOrderInvoiceViewController) loader.getController();
        controller.setDocOrderInvoice(invoice);
        controller.setArchive(isArchive);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docorderinvoiceview.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Exposes the controller itself, so callers can reach its state beyond a single result getter.
     */
    public DocOrderInvoiceViewController getController() {
        return controller;
    }
}
