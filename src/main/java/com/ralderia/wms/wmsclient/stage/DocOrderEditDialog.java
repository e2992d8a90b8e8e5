/*
 * Builds the dialog for editing a DocOrder under a given operation type, using the four-argument
 * base constructor. The operation type and the order both reach the controller before the deferred
 * init, and the close check is left to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.controller.DocOrderEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderEditDialog extends AbstractEditDialog {
    private static double WIDTH = 900;
    private static double HEIGHT = 700;


    private final DocOrderEditController controller;
    private DocOrder docOrder;

    public DocOrderEditDialog(Window owner, DocOrder docOrder, int operationType) {
        super(owner, WIDTH, HEIGHT, true);
        this.docOrder = docOrder;

        controller = loader.getController();

        // Both setters run before init, which takes only the dialog and relies on them for its
        // data.
        controller.setOperationType(operationType);
        controller.setDocOrder(docOrder);

        Platform.runLater(() -> {
            controller.init(this);
        });

    }



    protected String getFxmlPath() {
        return "/fxml/docorderedit.fxml";
    }

    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
