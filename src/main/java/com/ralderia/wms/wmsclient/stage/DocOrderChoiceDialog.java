/*
 * Shows a dialog for choosing a DocOrder under a given operation type, using the four-argument
 * base constructor. The operation type reaches the controller before init is deferred, and the
 * chosen order is read back from the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.DocOrderChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 900;
    private static double HEIGHT = 650;


    private final DocOrderChoiceController controller;

    public DocOrderChoiceDialog(Window owner, Integer operationType) {
        super(owner, WIDTH, HEIGHT, true);

        setMainTitleText(Translation.translate("docorder.docorderchoice"));

        controller = loader.getController();

        // Set synchronously so the deferred init already sees the operation type.
        controller.setOperationType(operationType);



        Platform.runLater(() -> {
            controller.init(this);
        });


    }

    public DocOrder getDocOrder(){
        return controller.getDocOrder();
    }


    protected String getFxmlPath() {
        return "/fxml/docorderchoice.fxml";
    }

    /**
     * Always true; this dialog does not consult its controller before closing.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }
}
