/*
 * Shows a fixed-size dialog for editing a ProductStatus. The constructor gives the status to the
 * controller of the layout named by getFxmlPath, and that controller decides whether the dialog
 * may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.ProductStatus;
import com.ralderia.wms.wmsclient.controller.ProductStatusEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ProductStatusEditDialog extends AbstractEditDialog {

    private static double WIDTH = 450.0;
    private static double HEIGHT = 390.0;

    private final ProductStatusEditController controller;
    private ProductStatus productStatus;

    public ProductStatusEditDialog(Window owner, ProductStatus productStatus) {
        super(owner, WIDTH, HEIGHT);
        this.productStatus = productStatus;
        setResizable(false);

        // The controller is read only after the super call, once the inherited loader has been set
        // up.
        controller = loader.getController();
        controller.setProductStatus(productStatus);

        // init runs later on the FX thread, after the constructor has returned, by which time the
        // controller already holds the status.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/productstatusedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
