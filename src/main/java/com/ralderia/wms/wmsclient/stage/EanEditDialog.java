/*
 * Edits one EAN of a product in a 330 by 220 window backed by the controller of eanedit.fxml. The
 * product's EAN list and a disable flag are set on the controller, a null ean marks a new entry,
 * and getEan returns the controller's result.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.EAN;
import com.ralderia.wms.wmsclient.controller.EanEditController;

import java.util.List;

import javafx.stage.Window;

public class EanEditDialog extends AbstractEditDialog {
    private static double WIDTH = 330f;
    private static double HEIGHT = 220f;
    private EanEditController controller;

    public EanEditDialog(Window owner,
                         EAN ean,
                         List<EAN> productEans,
                         boolean disable) {
        super(owner, WIDTH, HEIGHT);
        if (ean == null)
            newObjectCreated = true;
        controller = (EanEditController) loader.getController();
        controller.setProductEANs(productEans);
        controller.setDisable(disable);
        // init runs at once on the calling thread instead of through Platform.runLater, so it has
        // finished by the time the constructor returns.
        controller.init(ean, this);
    }

    public EAN getEan() {
        return controller.getEan();
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/eanedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
