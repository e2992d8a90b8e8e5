/*
 * Builds the dialog for a CorrectionDocOrderInvoice, passing the operation type and the document
 * to the controller before a deferred init. It uses the four-argument base constructor and, unlike
 * the smaller dialogs here, does not switch resizing off. Closing is allowed only when the
 * controller's canBeClosed says so.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.CorrectionOfDocorderinvoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class CorrectionOfDocorderinvoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 900;
    private static double HEIGHT = 720;

    private final CorrectionOfDocorderinvoiceController controller;
    private CorrectionDocOrderInvoice correctionDocOrderInvoice;


    public CorrectionOfDocorderinvoiceDialog(Window owner,
                                             CorrectionDocOrderInvoice correctionDocOrderInvoice,
                                             int operationType) {
        super(owner, WIDTH, HEIGHT, true );
        this.correctionDocOrderInvoice = correctionDocOrderInvoice;

        // The operation type is set before the document, and both are set before init, which
        // receives only the dialog and so depends on these setters for its data.
        controller = loader.getController();
        controller.setOperationType(operationType);
        controller.setCorrectionDocOrderInvoice(correctionDocOrderInvoice);

        Platform.runLater(() -> {
            controller.init(this);
        });

    }

    protected String getFxmlPath() {
        return "/fxml/correctionofdocorderinvoice.fxml";
    }

    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
