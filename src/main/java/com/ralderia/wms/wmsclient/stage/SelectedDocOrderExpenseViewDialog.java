/*
 * Shows a dialog for viewing the expenses of one DocOrderInvoice. It uses the four-argument base
 * constructor and does not fix the size, hands the invoice to the controller before a deferred
 * init, and exposes that controller to callers.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.SelectedDocOrderExpenseViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class SelectedDocOrderExpenseViewDialog extends AbstractEditDialog {

    private static double WIDTH = 900.0;
    private static double HEIGHT = 650.0;

    private final SelectedDocOrderExpenseViewController controller;
    private DocOrderInvoice invoice;

    public SelectedDocOrderExpenseViewDialog(Window owner, DocOrderInvoice invoice) {
        // Calls the four-argument base constructor with true; setResizable is not called here.
        super(owner, WIDTH, HEIGHT, true);
        this.invoice = invoice;

        controller = loader.getController();
        // Set synchronously so the invoice is present before init runs.
        controller.setDocOrderInvoice(invoice);

        Platform.runLater(() -> {
        	controller.init(this);
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/selecteddocorderexpenseview.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
    /**
     * Gives callers direct access to the controller that holds the invoice.
     */
    public SelectedDocOrderExpenseViewController getController() {
    	return controller;
    }

}
