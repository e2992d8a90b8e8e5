/*
 * Resizable 900x650 dialog that gives an invoice to its controller, queues the controller's init,
 * and lets the controller decide whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.ConfigurationHistoryViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ConfigurationHistoryViewDialog  extends AbstractEditDialog {

    private static double WIDTH = 900;
    private static double HEIGHT = 650;

    private final ConfigurationHistoryViewController controller;
    private DocOrderInvoice invoice;

    public ConfigurationHistoryViewDialog(Window owner, DocOrderInvoice invoice) {
        super(owner, WIDTH, HEIGHT, true);

        this.invoice = invoice;
        controller = loader.getController();
        controller.setDocOrderInvoice(invoice);
        // Runs after the constructor returns, with the invoice already set on the controller.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/configurationhistoryview.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
