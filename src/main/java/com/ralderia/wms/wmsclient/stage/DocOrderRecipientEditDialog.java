/*
 * Shows a fixed-size 700 by 290 editor for the recipient of a document order, which is identified
 * only by its UUID. The controller of docorderrecipientedit.fxml receives the id, is initialised
 * later on the JavaFX thread, and decides whether closing is allowed.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.DocOrderRecipientEditController;

import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderRecipientEditDialog extends AbstractEditDialog {
    private static double WIDTH = 700f;
    private static double HEIGHT = 290f;
    private final DocOrderRecipientEditController controller;

    public DocOrderRecipientEditDialog(Window owner, UUID docOrderId) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        controller = (DocOrderRecipientEditController) loader.getController();
        controller.setDocOrderId(docOrderId);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docorderrecipientedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
