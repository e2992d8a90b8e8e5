/*
 * Non-resizable 380×270 editor for a product-group storage area. It takes a
 * ClientProductGroupStorageArea, hands it to the controller, queues init on the JavaFX thread, and
 * lets the controller decide on closing.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.ProductGroupStorageArea;
import com.ralderia.wms.wmsclient.controller.ProductGroupStorageAreaEditController;
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;

import javafx.application.Platform;
import javafx.stage.Window;

public class ProductGroupStorageAreaEditDialog extends AbstractEditDialog {
    private static double WIDTH = 380.0;
    private static double HEIGHT = 270.0;
    private final ProductGroupStorageAreaEditController controller;
    private ProductGroupStorageArea pgsa;

    public ProductGroupStorageAreaEditDialog(Window owner, ClientProductGroupStorageArea pgsa) {
        super(owner, WIDTH, HEIGHT);
        // The parameter is stored in a ProductGroupStorageArea field, which compiles only because
        // the client type is assignable to it.
        this.pgsa = pgsa;
        setResizable(false);
        controller = (ProductGroupStorageAreaEditController) loader.getController();
        controller.setProductGroupStorageArea(pgsa);
        Platform.runLater(() -> {
            controller.init(this);
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/productgroupstorageareaedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
