/*
 * Lets the user pick several DocOrderInvoice records in a 900 by 650 window, limited by the status
 * ids string handed to the controller. The title comes from a translation key, and init is
 * deferred to the JavaFX thread. The selection is read back as a list through
 * getDocOrderInvoiceList.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.DocOrderInvoiceExpenseListChoiceController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderInvoiceExpenseListChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 900f;
    private static double HEIGHT = 650f;
    private final DocOrderInvoiceExpenseListChoiceController controller;

    public DocOrderInvoiceExpenseListChoiceDialog(Window owner, String statusIds) {
        super(owner, WIDTH, HEIGHT, true);
        setMainTitleText(Translation.translate("docorderinvoice.docorderinvoicelistchoice"));
        controller = (DocOrderInvoiceExpenseListChoiceController) loader.getController();
        controller.setStatusIds(statusIds);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docorderinvoiceexpenselistchoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        // Closing is always permitted; the controller is not consulted.
        return true;
    }

    public List<DocOrderInvoice> getDocOrderInvoiceList() {
        return controller.getDocOrderInvoiceList();
    }
}
