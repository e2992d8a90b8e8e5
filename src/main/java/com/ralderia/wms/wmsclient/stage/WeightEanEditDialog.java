/*
 * Add-or-edit dialog for a WeightEAN among a product's EANs: a null ean marks a new object, the
 * controller gets the EAN list and disable flag, and the edited EAN is read back via getEan.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.WeightEAN;
import com.ralderia.wms.wmsclient.controller.WeightEanEditController;

import java.util.List;

import javafx.stage.Window;

public class WeightEanEditDialog extends AbstractEditDialog {

    private static double WIDTH = 375;
    private static double HEIGHT = 275;

    private WeightEanEditController controller;

    public WeightEanEditDialog(Window owner, WeightEAN ean, List<WeightEAN> productEans, boolean disable) {
        super(owner, WIDTH, HEIGHT);
        if (ean == null) {
            this.newObjectCreated = true;
        }
        controller = loader.getController();
        controller.setProductEANs(productEans);
        controller.setDisable(disable);
        // Called directly rather than through Platform.runLater, so init completes inside the
        // constructor, before the dialog is returned to the caller.
        controller.init(ean, this);
    }

    public WeightEAN getEan() {
        return controller.getEan();
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/weighteanedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
