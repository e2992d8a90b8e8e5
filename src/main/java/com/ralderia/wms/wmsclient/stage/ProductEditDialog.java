/*
 * Resizable 1000×800 editor for a Product of a given type. The type string and the product are set
 * on the controller in that order, init is queued on the JavaFX thread, and the close decision
 * stays with the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.wmsclient.controller.ProductEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ProductEditDialog extends AbstractEditDialog {
    private static double WIDTH = 1000.0;
    private static double HEIGHT = 800.0;
    private Product product;
    /**
     * Package-private, unlike the other fields, and holds the type passed to the constructor.
     */
    String type;
    private ProductEditController controller;
    
    public ProductEditDialog(Window owner, Product product, String type) {
        super(owner, WIDTH, HEIGHT);
        setResizable(true);
        this.product = product;
        this.type = type;
        controller = (ProductEditController) loader.getController();
        controller.setProductType(type);
        controller.setProduct(product);
        
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/productedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
