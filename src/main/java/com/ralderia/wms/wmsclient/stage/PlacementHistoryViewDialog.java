/*
 * Window of 900×650 showing placement history for a DocOrderInvoice, built with the base
 * constructor's extra true argument. The invoice is set on the controller, and init is queued on
 * the JavaFX thread so it runs after construction. Whether the window may close is decided by the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.PlacementHistoryViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PlacementHistoryViewDialog extends AbstractEditDialog {
    private static double WIDTH = 900.0;
    private static double HEIGHT = 650.0;
    private final PlacementHistoryViewController controller;
    private DocOrderInvoice invoice;
    
    
    public PlacementHistoryViewDialog(Window owner, DocOrderInvoice invoice) {
        super(owner, WIDTH, HEIGHT, true);
        this.invoice = invoice;
        controller = (PlacementHistoryViewController) loader.getController();
        controller.setDocOrderInvoice(invoice);
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/placementhistoryview.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
