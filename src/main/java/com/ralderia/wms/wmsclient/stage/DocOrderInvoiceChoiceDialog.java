/*
 * Lets the user pick one DocOrderInvoice in a 900 by 650 window with a translated title. The
 * choice is filtered by the operation type, status ids and correction settings passed in. All four
 * values are set on the controller before its deferred init, and getDocOrderInvoice reads the
 * choice back from the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.DocOrderInvoiceChoiceController;

import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderInvoiceChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 900f;
    private static double HEIGHT = 650f;
    private final DocOrderInvoiceChoiceController controller;

    public DocOrderInvoiceChoiceDialog(Window owner,
                                       int operationType,
                                       String statusIds,
                                       boolean checkAllowCorrection,
                                       UUID checkCorrectionID) {
        super(owner, WIDTH, HEIGHT, true);
        setMainTitleText(Translation.translate("docorderinvoice.docorderinvoicechoice"));
        controller = (DocOrderInvoiceChoiceController) loader.getController();
        controller.setOperationType(operationType);
        controller.setStatusIds(statusIds);
        controller.setCheckAllowCorrection(checkAllowCorrection);
        controller.setCheckCorrectionID(checkCorrectionID);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docorderinvoicechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        // Closing is never vetoed here; no controller check is made, unlike the edit dialogs.
        return true;
    }

    /**
     * Delegates to the controller, so it returns whatever the controller holds at the time of the
     * call.
     */
    public DocOrderInvoice getDocOrderInvoice() {
        return controller.getDocOrderInvoice();
    }
}
